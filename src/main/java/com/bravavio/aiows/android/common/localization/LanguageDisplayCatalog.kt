/*
 * Keeps a fixed, in-memory table of languages and the names used to show each one.
 * interfaceLanguages lists eight codes, and those same eight codes are the keys of every entry's
 * localizedNames map. entries holds one Entry per language, in display order. To get the name of a
 * language in the current interface language, take the Entry whose code matches, then read
 * localizedNames with the interface code; for example, code "de" read with "fr" gives "allemand".
 * Nothing here changes after it is built, and the file has no methods, so callers need no
 * particular order of calls.
 */
package com.bravavio.aiows.android.common.localization

/**
 * As a Kotlin object, this is built once, when any member is first accessed, and then shared by
 * every caller. interfaceLanguages is set before entries because that is the order they are
 * declared in. Both lists and all the maps come from listOf and mapOf and are exposed through
 * read-only List and Map types, so the shown code has no way to add, remove or replace a language
 * after start-up. A new language, or a new name for an existing one, means editing the literals
 * below.
 */
object LanguageDisplayCatalog {
    /**
     * Lists eight codes in this order: zh, en, ja, de, fr, ko, zh-Hant, es. These are exactly the
     * keys used in each localizedNames map below, so any code in this list can be used to read a
     * name from any entry. Seven of the eight also appear as an Entry.code. "zh-Hant" does not:
     * the traditional-Chinese entry uses the code "zh_tw", with an underscore. So matching an
     * interface code against Entry.code fails for that one value. If a ninth interface code is
     * added here, every entry needs a matching key, or Map.get returns null for that entry.
     */
    val interfaceLanguages: List<String> = listOf("zh", "en", "ja", "de", "fr", "ko", "zh-Hant", "es")

    /**
     * Holds one language. code is the value used to find the entry. nativeName is meant to show
     * the language to its own speakers. However, for several Arabic varieties below (arz, acm,
     * ary, apc, ajp, acq, aeb) it holds the same English text as englishName. chineseName and
     * koreanName are written as Unicode escapes, while localizedNames holds plain literals keyed
     * by interface code. Because this is a data class, equals and hashCode compare all six fields,
     * including the whole map. The constructor checks nothing, so an empty string or a map missing
     * keys is accepted as given.
     */
    data class Entry(
        val code: String,
        val nativeName: String,
        val englishName: String,
        val chineseName: String,
        val koreanName: String,
        val localizedNames: Map<String, String>
    )

    /**
     * Languages in display order. The first ten are zh, en, ko, ru, de, fr, es, pt, ja and it.
     * After that, entries follow englishName alphabetically, from Afrikaans to Western Persian.
     * Because List keeps insertion order, iterating it yields exactly this sequence, so a new
     * language must be placed where it belongs to keep that order. Codes mix two-letter forms,
     * three-letter forms such as "yue" or "ceb", and "zh_tw". Nothing stops two entries from
     * sharing a code. As an example, entry "nb" read with "ja" gives "ノルウェー語（ブークモール）", and read
     * with "zh-Hant" gives "巴克摩挪威語".
     */
    val entries: List<Entry> = listOf(
        Entry(
            code = "zh",
            nativeName = "中文",
            englishName = "Chinese",
            chineseName = "\u7b80\u4f53\u4e2d\u6587",
            koreanName = "\uc911\uad6d\uc5b4",
            localizedNames = mapOf(
                "zh" to "中文",
                "en" to "Chinese",
                "ja" to "中国語",
                "de" to "Chinesisch",
                "fr" to "chinois",
                "ko" to "중국어",
                "zh-Hant" to "中文",
                "es" to "chino"
            )
        ),
        Entry(
            code = "en",
            nativeName = "English",
            englishName = "English",
            chineseName = "\u82f1\u8bed",
            koreanName = "\uc601\uc5b4",
            localizedNames = mapOf(
                "zh" to "英语",
                "en" to "English",
                "ja" to "英語",
                "de" to "Englisch",
                "fr" to "anglais",
                "ko" to "영어",
                "zh-Hant" to "英語",
                "es" to "inglés"
            )
        ),
        Entry(
            code = "ko",
            nativeName = "한국어",
            englishName = "Korean",
            chineseName = "\u97e9\u8bed",
            koreanName = "\ud55c\uad6d\uc5b4",
            localizedNames = mapOf(
                "zh" to "韩语",
                "en" to "Korean",
                "ja" to "韓国語",
                "de" to "Koreanisch",
                "fr" to "coréen",
                "ko" to "한국어",
                "zh-Hant" to "韓語",
                "es" to "coreano"
            )
        ),
        Entry(
            code = "ru",
            nativeName = "Русский",
            englishName = "Russian",
            chineseName = "\u4fc4\u8bed",
            koreanName = "\ub7ec\uc2dc\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "俄语",
                "en" to "Russian",
                "ja" to "ロシア語",
                "de" to "Russisch",
                "fr" to "russe",
                "ko" to "러시아어",
                "zh-Hant" to "俄語",
                "es" to "ruso"
            )
        ),
        Entry(
            code = "de",
            nativeName = "Deutsch",
            englishName = "German",
            chineseName = "\u5fb7\u8bed",
            koreanName = "\ub3c5\uc77c\uc5b4",
            localizedNames = mapOf(
                "zh" to "德语",
                "en" to "German",
                "ja" to "ドイツ語",
                "de" to "Deutsch",
                "fr" to "allemand",
                "ko" to "독일어",
                "zh-Hant" to "德語",
                "es" to "alemán"
            )
        ),
        Entry(
            code = "fr",
            nativeName = "Français",
            englishName = "French",
            chineseName = "\u6cd5\u8bed",
            koreanName = "\ud504\ub791\uc2a4\uc5b4",
            localizedNames = mapOf(
                "zh" to "法语",
                "en" to "French",
                "ja" to "フランス語",
                "de" to "Französisch",
                "fr" to "français",
                "ko" to "프랑스어",
                "zh-Hant" to "法語",
                "es" to "francés"
            )
        ),
        Entry(
            code = "es",
            nativeName = "Español",
            englishName = "Spanish",
            chineseName = "\u897f\u73ed\u7259\u8bed",
            koreanName = "\uc2a4\ud398\uc778\uc5b4",
            localizedNames = mapOf(
                "zh" to "西班牙语",
                "en" to "Spanish",
                "ja" to "スペイン語",
                "de" to "Spanisch",
                "fr" to "espagnol",
                "ko" to "스페인어",
                "zh-Hant" to "西班牙語",
                "es" to "español"
            )
        ),
        Entry(
            code = "pt",
            nativeName = "Português",
            englishName = "Portuguese",
            chineseName = "\u8461\u8404\u7259\u8bed",
            koreanName = "\ud3ec\ub974\ud22c\uac08\uc5b4",
            localizedNames = mapOf(
                "zh" to "葡萄牙语",
                "en" to "Portuguese",
                "ja" to "ポルトガル語",
                "de" to "Portugiesisch",
                "fr" to "portugais",
                "ko" to "포르투갈어",
                "zh-Hant" to "葡萄牙語",
                "es" to "portugués"
            )
        ),
        Entry(
            code = "ja",
            nativeName = "日本語",
            englishName = "Japanese",
            chineseName = "\u65e5\u8bed",
            koreanName = "\uc77c\ubcf8\uc5b4",
            localizedNames = mapOf(
                "zh" to "日语",
                "en" to "Japanese",
                "ja" to "日本語",
                "de" to "Japanisch",
                "fr" to "japonais",
                "ko" to "일본어",
                "zh-Hant" to "日語",
                "es" to "japonés"
            )
        ),
        Entry(
            code = "it",
            nativeName = "Italiano",
            englishName = "Italian",
            chineseName = "\u610f\u5927\u5229\u8bed",
            koreanName = "\uc774\ud0c8\ub9ac\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "意大利语",
                "en" to "Italian",
                "ja" to "イタリア語",
                "de" to "Italienisch",
                "fr" to "italien",
                "ko" to "이탈리아어",
                "zh-Hant" to "義大利語",
                "es" to "italiano"
            )
        ),
        Entry(
            code = "af",
            nativeName = "Afrikaans",
            englishName = "Afrikaans",
            chineseName = "\u5357\u975e\u8377\u5170\u8bed",
            koreanName = "\uc544\ud504\ub9ac\uce78\uc2a4\uc5b4",
            localizedNames = mapOf(
                "zh" to "南非荷兰语",
                "en" to "Afrikaans",
                "ja" to "アフリカーンス語",
                "de" to "Afrikaans",
                "fr" to "afrikaans",
                "ko" to "아프리칸스어",
                "zh-Hant" to "南非荷蘭語",
                "es" to "afrikáans"
            )
        ),
        Entry(
            code = "ar",
            nativeName = "العربية",
            englishName = "Arabic",
            chineseName = "\u963f\u62c9\u4f2f\u8bed",
            koreanName = "\uc544\ub78d\uc5b4",
            localizedNames = mapOf(
                "zh" to "阿拉伯语",
                "en" to "Arabic",
                "ja" to "アラビア語",
                "de" to "Arabisch",
                "fr" to "arabe",
                "ko" to "아랍어",
                "zh-Hant" to "阿拉伯語",
                "es" to "árabe"
            )
        ),
        Entry(
            code = "hy",
            nativeName = "հայերեն",
            englishName = "Armenian",
            chineseName = "\u4e9a\u7f8e\u5c3c\u4e9a\u8bed",
            koreanName = "\uc544\ub974\uba54\ub2c8\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "亚美尼亚语",
                "en" to "Armenian",
                "ja" to "アルメニア語",
                "de" to "Armenisch",
                "fr" to "arménien",
                "ko" to "아르메니아어",
                "zh-Hant" to "亞美尼亞語",
                "es" to "armenio"
            )
        ),
        Entry(
            code = "as",
            nativeName = "\u0985\u09b8\u09ae\u09c0\u09af\u09bc\u09be",
            englishName = "Assamese",
            chineseName = "\u963f\u8428\u59c6\u8bed",
            koreanName = "\uc544\uc0bc\uc5b4",
            localizedNames = mapOf(
                "zh" to "阿萨姆语",
                "en" to "Assamese",
                "ja" to "アッサム語",
                "de" to "Assamesisch",
                "fr" to "assamais",
                "ko" to "아삼어",
                "zh-Hant" to "阿薩姆語",
                "es" to "asamés"
            )
        ),
        Entry(
            code = "ast",
            nativeName = "asturianu",
            englishName = "Asturian",
            chineseName = "\u963f\u65af\u56fe\u91cc\u4e9a\u65af\u8bed",
            koreanName = "\uc544\uc2a4\ud22c\ub9ac\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "阿斯图里亚斯语",
                "en" to "Asturian",
                "ja" to "アストゥリアス語",
                "de" to "Asturisch",
                "fr" to "asturien",
                "ko" to "아스투리아어",
                "zh-Hant" to "阿斯圖里亞斯語",
                "es" to "asturiano"
            )
        ),
        Entry(
            code = "eu",
            nativeName = "euskara",
            englishName = "Basque",
            chineseName = "\u5df4\u65af\u514b\u8bed",
            koreanName = "\ubc14\uc2a4\ud06c\uc5b4",
            localizedNames = mapOf(
                "zh" to "巴斯克语",
                "en" to "Basque",
                "ja" to "バスク語",
                "de" to "Baskisch",
                "fr" to "basque",
                "ko" to "바스크어",
                "zh-Hant" to "巴斯克語",
                "es" to "euskera"
            )
        ),
        Entry(
            code = "be",
            nativeName = "беларуская",
            englishName = "Belarusian",
            chineseName = "\u767d\u4fc4\u7f57\u65af\u8bed",
            koreanName = "\ubca8\ub77c\ub8e8\uc2a4\uc5b4",
            localizedNames = mapOf(
                "zh" to "白俄罗斯语",
                "en" to "Belarusian",
                "ja" to "ベラルーシ語",
                "de" to "Belarussisch",
                "fr" to "biélorusse",
                "ko" to "벨라루스어",
                "zh-Hant" to "白俄羅斯語",
                "es" to "bielorruso"
            )
        ),
        Entry(
            code = "bn",
            nativeName = "বাংলা",
            englishName = "Bengali",
            chineseName = "\u5b5f\u52a0\u62c9\u8bed",
            koreanName = "\ubcb5\uace8\uc5b4",
            localizedNames = mapOf(
                "zh" to "孟加拉语",
                "en" to "Bengali",
                "ja" to "ベンガル語",
                "de" to "Bengalisch",
                "fr" to "bengali",
                "ko" to "벵골어",
                "zh-Hant" to "孟加拉語",
                "es" to "bengalí"
            )
        ),
        Entry(
            code = "bs",
            nativeName = "bosanski",
            englishName = "Bosnian",
            chineseName = "\u6ce2\u65af\u5c3c\u4e9a\u8bed",
            koreanName = "\ubcf4\uc2a4\ub2c8\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "波斯尼亚语",
                "en" to "Bosnian",
                "ja" to "ボスニア語",
                "de" to "Bosnisch",
                "fr" to "bosniaque",
                "ko" to "보스니아어",
                "zh-Hant" to "波士尼亞語",
                "es" to "bosnio"
            )
        ),
        Entry(
            code = "bg",
            nativeName = "български",
            englishName = "Bulgarian",
            chineseName = "\u4fdd\u52a0\u5229\u4e9a\u8bed",
            koreanName = "\ubd88\uac00\ub9ac\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "保加利亚语",
                "en" to "Bulgarian",
                "ja" to "ブルガリア語",
                "de" to "Bulgarisch",
                "fr" to "bulgare",
                "ko" to "불가리아어",
                "zh-Hant" to "保加利亞語",
                "es" to "búlgaro"
            )
        ),
        Entry(
            code = "my",
            nativeName = "မြန်မာ",
            englishName = "Burmese",
            chineseName = "\u7f05\u7538\u8bed",
            koreanName = "\ubc84\ub9c8\uc5b4",
            localizedNames = mapOf(
                "zh" to "缅甸语",
                "en" to "Burmese",
                "ja" to "ミャンマー語",
                "de" to "Birmanisch",
                "fr" to "birman",
                "ko" to "버마어",
                "zh-Hant" to "緬甸語",
                "es" to "birmano"
            )
        ),
        Entry(
            code = "yue",
            nativeName = "廣東話",
            englishName = "Cantonese",
            chineseName = "\u7ca4\u8bed",
            koreanName = "\uad11\ub465\uc5b4",
            localizedNames = mapOf(
                "zh" to "粤语",
                "en" to "Cantonese",
                "ja" to "広東語",
                "de" to "Kantonesisch",
                "fr" to "cantonais",
                "ko" to "광둥어",
                "zh-Hant" to "粵語",
                "es" to "cantonés"
            )
        ),
        Entry(
            code = "ca",
            nativeName = "català",
            englishName = "Catalan",
            chineseName = "\u52a0\u6cf0\u7f57\u5c3c\u4e9a\u8bed",
            koreanName = "\uce74\ud0c8\ub85c\ub2c8\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "加泰罗尼亚语",
                "en" to "Catalan",
                "ja" to "カタロニア語",
                "de" to "Katalanisch",
                "fr" to "catalan",
                "ko" to "카탈로니아어",
                "zh-Hant" to "加泰隆尼亞語",
                "es" to "catalán"
            )
        ),
        Entry(
            code = "ceb",
            nativeName = "Cebuano",
            englishName = "Cebuano",
            chineseName = "\u5bbf\u52a1\u8bed",
            koreanName = "\uc138\ubd80\uc544\ub178\uc5b4",
            localizedNames = mapOf(
                "zh" to "宿务语",
                "en" to "Cebuano",
                "ja" to "セブアノ語",
                "de" to "Cebuano",
                "fr" to "cebuano",
                "ko" to "세부아노어",
                "zh-Hant" to "宿霧語",
                "es" to "cebuano"
            )
        ),
        Entry(
            code = "hr",
            nativeName = "hrvatski",
            englishName = "Croatian",
            chineseName = "\u514b\u7f57\u5730\u4e9a\u8bed",
            koreanName = "\ud06c\ub85c\uc544\ud2f0\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "克罗地亚语",
                "en" to "Croatian",
                "ja" to "クロアチア語",
                "de" to "Kroatisch",
                "fr" to "croate",
                "ko" to "크로아티아어",
                "zh-Hant" to "克羅埃西亞語",
                "es" to "croata"
            )
        ),
        Entry(
            code = "cs",
            nativeName = "čeština",
            englishName = "Czech",
            chineseName = "\u6377\u514b\u8bed",
            koreanName = "\uccb4\ucf54\uc5b4",
            localizedNames = mapOf(
                "zh" to "捷克语",
                "en" to "Czech",
                "ja" to "チェコ語",
                "de" to "Tschechisch",
                "fr" to "tchèque",
                "ko" to "체코어",
                "zh-Hant" to "捷克語",
                "es" to "checo"
            )
        ),
        Entry(
            code = "da",
            nativeName = "dansk",
            englishName = "Danish",
            chineseName = "\u4e39\u9ea6\u8bed",
            koreanName = "\ub374\ub9c8\ud06c\uc5b4",
            localizedNames = mapOf(
                "zh" to "丹麦语",
                "en" to "Danish",
                "ja" to "デンマーク語",
                "de" to "Dänisch",
                "fr" to "danois",
                "ko" to "덴마크어",
                "zh-Hant" to "丹麥語",
                "es" to "danés"
            )
        ),
        Entry(
            code = "nl",
            nativeName = "Nederlands",
            englishName = "Dutch",
            chineseName = "\u8377\u5170\u8bed",
            koreanName = "\ub124\ub35c\ub780\ub4dc\uc5b4",
            localizedNames = mapOf(
                "zh" to "荷兰语",
                "en" to "Dutch",
                "ja" to "オランダ語",
                "de" to "Niederländisch",
                "fr" to "néerlandais",
                "ko" to "네덜란드어",
                "zh-Hant" to "荷蘭語",
                "es" to "neerlandés"
            )
        ),
        Entry(
            code = "arz",
            nativeName = "Egyptian Arabic",
            englishName = "Egyptian Arabic",
            chineseName = "\u57c3\u53ca\u963f\u62c9\u4f2f\u8bed",
            koreanName = "\uc774\uc9d1\ud2b8 \uc544\ub78d\uc5b4",
            localizedNames = mapOf(
                "zh" to "埃及阿拉伯语",
                "en" to "Egyptian Arabic",
                "ja" to "エジプト・アラビア語",
                "de" to "Ägyptisches Arabisch",
                "fr" to "arabe égyptien",
                "ko" to "이집트 아랍어",
                "zh-Hant" to "埃及阿拉伯語",
                "es" to "árabe egipcio"
            )
        ),
        Entry(
            code = "et",
            nativeName = "eesti",
            englishName = "Estonian",
            chineseName = "\u7231\u6c99\u5c3c\u4e9a\u8bed",
            koreanName = "\uc5d0\uc2a4\ud1a0\ub2c8\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "爱沙尼亚语",
                "en" to "Estonian",
                "ja" to "エストニア語",
                "de" to "Estnisch",
                "fr" to "estonien",
                "ko" to "에스토니아어",
                "zh-Hant" to "愛沙尼亞語",
                "es" to "estonio"
            )
        ),
        Entry(
            code = "fi",
            nativeName = "suomi",
            englishName = "Finnish",
            chineseName = "\u82ac\u5170\u8bed",
            koreanName = "\ud540\ub780\ub4dc\uc5b4",
            localizedNames = mapOf(
                "zh" to "芬兰语",
                "en" to "Finnish",
                "ja" to "フィンランド語",
                "de" to "Finnisch",
                "fr" to "finnois",
                "ko" to "핀란드어",
                "zh-Hant" to "芬蘭語",
                "es" to "finés"
            )
        ),
        Entry(
            code = "gl",
            nativeName = "galego",
            englishName = "Galician",
            chineseName = "\u52a0\u5229\u897f\u4e9a\u8bed",
            koreanName = "\uac08\ub9ac\uc2dc\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "加利西亚语",
                "en" to "Galician",
                "ja" to "ガリシア語",
                "de" to "Galicisch",
                "fr" to "galicien",
                "ko" to "갈리시아어",
                "zh-Hant" to "加利西亞語",
                "es" to "gallego"
            )
        ),
        Entry(
            code = "ka",
            nativeName = "ქართული",
            englishName = "Georgian",
            chineseName = "\u683c\u9c81\u5409\u4e9a\u8bed",
            koreanName = "\uc870\uc9c0\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "格鲁吉亚语",
                "en" to "Georgian",
                "ja" to "ジョージア語",
                "de" to "Georgisch",
                "fr" to "géorgien",
                "ko" to "조지아어",
                "zh-Hant" to "喬治亞語",
                "es" to "georgiano"
            )
        ),
        Entry(
            code = "el",
            nativeName = "Ελληνικά",
            englishName = "Greek",
            chineseName = "\u5e0c\u814a\u8bed",
            koreanName = "\uadf8\ub9ac\uc2a4\uc5b4",
            localizedNames = mapOf(
                "zh" to "希腊语",
                "en" to "Greek",
                "ja" to "ギリシャ語",
                "de" to "Griechisch",
                "fr" to "grec",
                "ko" to "그리스어",
                "zh-Hant" to "希臘語",
                "es" to "griego"
            )
        ),
        Entry(
            code = "gu",
            nativeName = "ગુજરાતી",
            englishName = "Gujarati",
            chineseName = "\u53e4\u5409\u62c9\u7279\u8bed",
            koreanName = "\uad6c\uc790\ub77c\ud2b8\uc5b4",
            localizedNames = mapOf(
                "zh" to "古吉拉特语",
                "en" to "Gujarati",
                "ja" to "グジャラート語",
                "de" to "Gujarati",
                "fr" to "goudjarati",
                "ko" to "구자라트어",
                "zh-Hant" to "古吉拉特語",
                "es" to "guyaratí"
            )
        ),
        Entry(
            code = "he",
            nativeName = "עברית",
            englishName = "Hebrew",
            chineseName = "\u5e0c\u4f2f\u6765\u8bed",
            koreanName = "\ud788\ube0c\ub9ac\uc5b4",
            localizedNames = mapOf(
                "zh" to "希伯来语",
                "en" to "Hebrew",
                "ja" to "ヘブライ語",
                "de" to "Hebräisch",
                "fr" to "hébreu",
                "ko" to "히브리어",
                "zh-Hant" to "希伯來語",
                "es" to "hebreo"
            )
        ),
        Entry(
            code = "hi",
            nativeName = "हिन्दी",
            englishName = "Hindi",
            chineseName = "\u5370\u5730\u8bed",
            koreanName = "\ud78c\ub514\uc5b4",
            localizedNames = mapOf(
                "zh" to "印地语",
                "en" to "Hindi",
                "ja" to "ヒンディー語",
                "de" to "Hindi",
                "fr" to "hindi",
                "ko" to "힌디어",
                "zh-Hant" to "印地語",
                "es" to "hindi"
            )
        ),
        Entry(
            code = "hu",
            nativeName = "magyar",
            englishName = "Hungarian",
            chineseName = "\u5308\u7259\u5229\u8bed",
            koreanName = "\ud5dd\uac00\ub9ac\uc5b4",
            localizedNames = mapOf(
                "zh" to "匈牙利语",
                "en" to "Hungarian",
                "ja" to "ハンガリー語",
                "de" to "Ungarisch",
                "fr" to "hongrois",
                "ko" to "헝가리어",
                "zh-Hant" to "匈牙利語",
                "es" to "húngaro"
            )
        ),
        Entry(
            code = "is",
            nativeName = "íslenska",
            englishName = "Icelandic",
            chineseName = "\u51b0\u5c9b\u8bed",
            koreanName = "\uc544\uc774\uc2ac\ub780\ub4dc\uc5b4",
            localizedNames = mapOf(
                "zh" to "冰岛语",
                "en" to "Icelandic",
                "ja" to "アイスランド語",
                "de" to "Isländisch",
                "fr" to "islandais",
                "ko" to "아이슬란드어",
                "zh-Hant" to "冰島語",
                "es" to "islandés"
            )
        ),
        Entry(
            code = "id",
            nativeName = "Indonesia",
            englishName = "Indonesian",
            chineseName = "\u5370\u5ea6\u5c3c\u897f\u4e9a\u8bed",
            koreanName = "\uc778\ub3c4\ub124\uc2dc\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "印度尼西亚语",
                "en" to "Indonesian",
                "ja" to "インドネシア語",
                "de" to "Indonesisch",
                "fr" to "indonésien",
                "ko" to "인도네시아어",
                "zh-Hant" to "印尼語",
                "es" to "indonesio"
            )
        ),
        Entry(
            code = "jv",
            nativeName = "Jawa",
            englishName = "Javanese",
            chineseName = "\u722a\u54c7\u8bed",
            koreanName = "\uc790\ubc14\uc5b4",
            localizedNames = mapOf(
                "zh" to "爪哇语",
                "en" to "Javanese",
                "ja" to "ジャワ語",
                "de" to "Javanisch",
                "fr" to "javanais",
                "ko" to "자바어",
                "zh-Hant" to "爪哇語",
                "es" to "javanés"
            )
        ),
        Entry(
            code = "kn",
            nativeName = "ಕನ್ನಡ",
            englishName = "Kannada",
            chineseName = "\u5361\u7eb3\u8fbe\u8bed",
            koreanName = "\uce78\ub098\ub2e4\uc5b4",
            localizedNames = mapOf(
                "zh" to "卡纳达语",
                "en" to "Kannada",
                "ja" to "カンナダ語",
                "de" to "Kannada",
                "fr" to "kannada",
                "ko" to "칸나다어",
                "zh-Hant" to "康納達語",
                "es" to "canarés"
            )
        ),
        Entry(
            code = "kk",
            nativeName = "қазақ тілі",
            englishName = "Kazakh",
            chineseName = "\u54c8\u8428\u514b\u8bed",
            koreanName = "\uce74\uc790\ud750\uc5b4",
            localizedNames = mapOf(
                "zh" to "哈萨克语",
                "en" to "Kazakh",
                "ja" to "カザフ語",
                "de" to "Kasachisch",
                "fr" to "kazakh",
                "ko" to "카자흐어",
                "zh-Hant" to "哈薩克語",
                "es" to "kazajo"
            )
        ),
        Entry(
            code = "km",
            nativeName = "ខ្មែរ",
            englishName = "Khmer",
            chineseName = "\u9ad8\u68c9\u8bed",
            koreanName = "\ud06c\uba54\ub974\uc5b4",
            localizedNames = mapOf(
                "zh" to "高棉语",
                "en" to "Khmer",
                "ja" to "クメール語",
                "de" to "Khmer",
                "fr" to "khmer",
                "ko" to "크메르어",
                "zh-Hant" to "高棉語",
                "es" to "jemer"
            )
        ),
        Entry(
            code = "lo",
            nativeName = "ລາວ",
            englishName = "Lao",
            chineseName = "\u8001\u631d\u8bed",
            koreanName = "\ub77c\uc624\uc5b4",
            localizedNames = mapOf(
                "zh" to "老挝语",
                "en" to "Lao",
                "ja" to "ラオ語",
                "de" to "Laotisch",
                "fr" to "lao",
                "ko" to "라오어",
                "zh-Hant" to "寮語",
                "es" to "lao"
            )
        ),
        Entry(
            code = "lv",
            nativeName = "latviešu",
            englishName = "Latvian",
            chineseName = "\u62c9\u8131\u7ef4\u4e9a\u8bed",
            koreanName = "\ub77c\ud2b8\ube44\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "拉脱维亚语",
                "en" to "Latvian",
                "ja" to "ラトビア語",
                "de" to "Lettisch",
                "fr" to "letton",
                "ko" to "라트비아어",
                "zh-Hant" to "拉脫維亞語",
                "es" to "letón"
            )
        ),
        Entry(
            code = "lt",
            nativeName = "lietuvių",
            englishName = "Lithuanian",
            chineseName = "\u7acb\u9676\u5b9b\u8bed",
            koreanName = "\ub9ac\ud22c\uc544\ub2c8\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "立陶宛语",
                "en" to "Lithuanian",
                "ja" to "リトアニア語",
                "de" to "Litauisch",
                "fr" to "lituanien",
                "ko" to "리투아니아어",
                "zh-Hant" to "立陶宛語",
                "es" to "lituano"
            )
        ),
        Entry(
            code = "lb",
            nativeName = "Lëtzebuergesch",
            englishName = "Luxembourgish",
            chineseName = "\u5362\u68ee\u5821\u8bed",
            koreanName = "\ub8e9\uc148\ubd80\ub974\ud06c\uc5b4",
            localizedNames = mapOf(
                "zh" to "卢森堡语",
                "en" to "Luxembourgish",
                "ja" to "ルクセンブルク語",
                "de" to "Luxemburgisch",
                "fr" to "luxembourgeois",
                "ko" to "룩셈부르크어",
                "zh-Hant" to "盧森堡語",
                "es" to "luxemburgués"
            )
        ),
        Entry(
            code = "mk",
            nativeName = "македонски",
            englishName = "Macedonian",
            chineseName = "\u9a6c\u5176\u987f\u8bed",
            koreanName = "\ub9c8\ucf00\ub3c4\ub2c8\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "马其顿语",
                "en" to "Macedonian",
                "ja" to "マケドニア語",
                "de" to "Mazedonisch",
                "fr" to "macédonien",
                "ko" to "마케도니아어",
                "zh-Hant" to "馬其頓語",
                "es" to "macedonio"
            )
        ),
        Entry(
            code = "mai",
            nativeName = "मैथिली",
            englishName = "Maithili",
            chineseName = "\u8fc8\u8482\u5229\u8bed",
            koreanName = "\ub9c8\uc774\ud2f8\ub9ac\uc5b4",
            localizedNames = mapOf(
                "zh" to "迈蒂利语",
                "en" to "Maithili",
                "ja" to "マイティリー語",
                "de" to "Maithili",
                "fr" to "maïthili",
                "ko" to "마이틸리어",
                "zh-Hant" to "邁蒂利語",
                "es" to "maithili"
            )
        ),
        Entry(
            code = "ms",
            nativeName = "Bahasa Melayu",
            englishName = "Malay",
            chineseName = "\u9a6c\u6765\u8bed",
            koreanName = "\ub9d0\ub808\uc774\uc5b4",
            localizedNames = mapOf(
                "zh" to "马来语",
                "en" to "Malay",
                "ja" to "マレー語",
                "de" to "Malaiisch",
                "fr" to "malais",
                "ko" to "말레이어",
                "zh-Hant" to "馬來語",
                "es" to "malayo"
            )
        ),
        Entry(
            code = "mt",
            nativeName = "Malti",
            englishName = "Maltese",
            chineseName = "\u9a6c\u8033\u4ed6\u8bed",
            koreanName = "\ubab0\ud0c0\uc5b4",
            localizedNames = mapOf(
                "zh" to "马耳他语",
                "en" to "Maltese",
                "ja" to "マルタ語",
                "de" to "Maltesisch",
                "fr" to "maltais",
                "ko" to "몰타어",
                "zh-Hant" to "馬爾他語",
                "es" to "maltés"
            )
        ),
        Entry(
            code = "mr",
            nativeName = "मराठी",
            englishName = "Marathi",
            chineseName = "\u9a6c\u62c9\u5730\u8bed",
            koreanName = "\ub9c8\ub77c\ud2f0\uc5b4",
            localizedNames = mapOf(
                "zh" to "马拉地语",
                "en" to "Marathi",
                "ja" to "マラーティー語",
                "de" to "Marathi",
                "fr" to "marathi",
                "ko" to "마라티어",
                "zh-Hant" to "馬拉地語",
                "es" to "maratí"
            )
        ),
        Entry(
            code = "acm",
            nativeName = "Mesopotamian Arabic",
            englishName = "Mesopotamian Arabic",
            chineseName = "\u7f8e\u7d22\u4e0d\u8fbe\u7c73\u4e9a\u963f\u62c9\u4f2f\u8bed",
            koreanName = "\uba54\uc18c\ud3ec\ud0c0\ubbf8\uc544 \uc544\ub78d\uc5b4",
            localizedNames = mapOf(
                "zh" to "美索不达米亚阿拉伯语",
                "en" to "Mesopotamian Arabic",
                "ja" to "メソポタミア・アラビア語",
                "de" to "Mesopotamisches Arabisch",
                "fr" to "arabe mésopotamien",
                "ko" to "메소포타미아 아랍어",
                "zh-Hant" to "美索不達米亞阿拉伯語",
                "es" to "árabe mesopotámico"
            )
        ),
        Entry(
            code = "ary",
            nativeName = "Moroccan Arabic",
            englishName = "Moroccan Arabic",
            chineseName = "\u6469\u6d1b\u54e5\u963f\u62c9\u4f2f\u8bed",
            koreanName = "\ubaa8\ub85c\ucf54 \uc544\ub78d\uc5b4",
            localizedNames = mapOf(
                "zh" to "摩洛哥阿拉伯语",
                "en" to "Moroccan Arabic",
                "ja" to "モロッコ・アラビア語",
                "de" to "Marokkanisches Arabisch",
                "fr" to "arabe marocain",
                "ko" to "모로코 아랍어",
                "zh-Hant" to "摩洛哥阿拉伯語",
                "es" to "árabe marroquí"
            )
        ),
        Entry(
            code = "ars",
            nativeName = "العربية، النجدية",
            englishName = "Najdi Arabic",
            chineseName = "\u5185\u5fd7\u963f\u62c9\u4f2f\u8bed",
            koreanName = "\uc544\ub78d\uc5b4(\ub098\uc988\ub514)",
            localizedNames = mapOf(
                "zh" to "阿拉伯语（内志）",
                "en" to "Najdi Arabic",
                "ja" to "アラビア語（ナジュド地方）",
                "de" to "Arabisch (Nadschd)",
                "fr" to "arabe najdi",
                "ko" to "아랍어(나즈디)",
                "zh-Hant" to "阿拉伯語（內志）",
                "es" to "árabe najdí"
            )
        ),
        Entry(
            code = "ne",
            nativeName = "नेपाली",
            englishName = "Nepali",
            chineseName = "\u5c3c\u6cca\u5c14\u8bed",
            koreanName = "\ub124\ud314\uc5b4",
            localizedNames = mapOf(
                "zh" to "尼泊尔语",
                "en" to "Nepali",
                "ja" to "ネパール語",
                "de" to "Nepalesisch",
                "fr" to "népalais",
                "ko" to "네팔어",
                "zh-Hant" to "尼泊爾語",
                "es" to "nepalí"
            )
        ),
        Entry(
            code = "az",
            nativeName = "azərbaycan",
            englishName = "North Azerbaijani",
            chineseName = "\u5317\u963f\u585e\u62dc\u7586\u8bed",
            koreanName = "\uc544\uc81c\ub974\ubc14\uc774\uc794\uc5b4",
            localizedNames = mapOf(
                "zh" to "阿塞拜疆语",
                "en" to "North Azerbaijani",
                "ja" to "アゼルバイジャン語",
                "de" to "Aserbaidschanisch",
                "fr" to "azerbaïdjanais",
                "ko" to "아제르바이잔어",
                "zh-Hant" to "亞塞拜然語",
                "es" to "azerbaiyano"
            )
        ),
        Entry(
            code = "apc",
            nativeName = "North Levantine Arabic",
            englishName = "North Levantine Arabic",
            chineseName = "\u5317\u9ece\u51e1\u7279\u963f\u62c9\u4f2f\u8bed",
            koreanName = "\ubd81\ub808\ubc18\ud2b8 \uc544\ub78d\uc5b4",
            localizedNames = mapOf(
                "zh" to "北黎凡特阿拉伯语",
                "en" to "North Levantine Arabic",
                "ja" to "北レバント・アラビア語",
                "de" to "Nordlevantinisches Arabisch",
                "fr" to "arabe levantin du Nord",
                "ko" to "북레반트 아랍어",
                "zh-Hant" to "北黎凡特阿拉伯語",
                "es" to "árabe levantino del norte"
            )
        ),
        Entry(
            code = "uz",
            nativeName = "o‘zbek",
            englishName = "Northern Uzbek",
            chineseName = "\u5317\u4e4c\u5179\u522b\u514b\u8bed",
            koreanName = "\uc6b0\uc988\ubca0\ud06c\uc5b4",
            localizedNames = mapOf(
                "zh" to "乌兹别克语",
                "en" to "Northern Uzbek",
                "ja" to "ウズベク語",
                "de" to "Usbekisch",
                "fr" to "ouzbek",
                "ko" to "우즈베크어",
                "zh-Hant" to "烏茲別克語",
                "es" to "uzbeko"
            )
        ),
        Entry(
            code = "nb",
            nativeName = "norsk bokmål",
            englishName = "Norwegian Bokmål",
            chineseName = "\u4e66\u9762\u8bed\u632a\u5a01\u8bed",
            koreanName = "\ub178\ub974\uc6e8\uc774\uc5b4(\ubcf4\ud06c\ub9d0)",
            localizedNames = mapOf(
                "zh" to "书面挪威语",
                "en" to "Norwegian Bokmål",
                "ja" to "ノルウェー語（ブークモール）",
                "de" to "Norwegisch (Bokmål)",
                "fr" to "norvégien bokmål",
                "ko" to "노르웨이어(보크말)",
                "zh-Hant" to "巴克摩挪威語",
                "es" to "noruego bokmal"
            )
        ),
        Entry(
            code = "nn",
            nativeName = "norsk nynorsk",
            englishName = "Norwegian Nynorsk",
            chineseName = "\u65b0\u632a\u5a01\u8bed",
            koreanName = "\ub178\ub974\uc6e8\uc774\uc5b4(\ub2c8\ub178\ub974\uc2a4\ud06c)",
            localizedNames = mapOf(
                "zh" to "新挪威语",
                "en" to "Norwegian Nynorsk",
                "ja" to "ノルウェー語（ニーノシュク）",
                "de" to "Norwegisch (Nynorsk)",
                "fr" to "norvégien nynorsk",
                "ko" to "노르웨이어(니노르스크)",
                "zh-Hant" to "耐諾斯克挪威語",
                "es" to "noruego nynorsk"
            )
        ),
        Entry(
            code = "oc",
            nativeName = "occitan",
            englishName = "Occitan",
            chineseName = "\u5965\u514b\u8bed",
            koreanName = "\uc624\ud06c\uc5b4",
            localizedNames = mapOf(
                "zh" to "奥克语",
                "en" to "Occitan",
                "ja" to "オック語",
                "de" to "Okzitanisch",
                "fr" to "occitan",
                "ko" to "오크어",
                "zh-Hant" to "奧克語",
                "es" to "occitano"
            )
        ),
        Entry(
            code = "or",
            nativeName = "\u0b13\u0b21\u0b3c\u0b3f\u0b06",
            englishName = "Odia",
            chineseName = "\u5965\u91cc\u4e9a\u8bed",
            koreanName = "\uc624\ub9ac\uc57c\uc5b4",
            localizedNames = mapOf(
                "zh" to "奥里亚语",
                "en" to "Odia",
                "ja" to "オディア語",
                "de" to "Oriya",
                "fr" to "odia",
                "ko" to "오리야어",
                "zh-Hant" to "歐迪亞語",
                "es" to "oriya"
            )
        ),
        Entry(
            code = "pag",
            nativeName = "Pangasinan",
            englishName = "Pangasinan",
            chineseName = "\u90a6\u963f\u897f\u6960\u8bed",
            koreanName = "\ud310\uac00\uc2dc\ub09c\uc5b4",
            localizedNames = mapOf(
                "zh" to "邦阿西南语",
                "en" to "Pangasinan",
                "ja" to "パンガシナン語",
                "de" to "Pangasinan",
                "fr" to "pangasinan",
                "ko" to "판가시난어",
                "zh-Hant" to "邦阿西楠語",
                "es" to "pangasinán"
            )
        ),
        Entry(
            code = "pl",
            nativeName = "polski",
            englishName = "Polish",
            chineseName = "\u6ce2\u5170\u8bed",
            koreanName = "\ud3f4\ub780\ub4dc\uc5b4",
            localizedNames = mapOf(
                "zh" to "波兰语",
                "en" to "Polish",
                "ja" to "ポーランド語",
                "de" to "Polnisch",
                "fr" to "polonais",
                "ko" to "폴란드어",
                "zh-Hant" to "波蘭語",
                "es" to "polaco"
            )
        ),
        Entry(
            code = "ro",
            nativeName = "română",
            englishName = "Romanian",
            chineseName = "\u7f57\u9a6c\u5c3c\u4e9a\u8bed",
            koreanName = "\ub8e8\ub9c8\ub2c8\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "罗马尼亚语",
                "en" to "Romanian",
                "ja" to "ルーマニア語",
                "de" to "Rumänisch",
                "fr" to "roumain",
                "ko" to "루마니아어",
                "zh-Hant" to "羅馬尼亞語",
                "es" to "rumano"
            )
        ),
        Entry(
            code = "sr",
            nativeName = "српски",
            englishName = "Serbian",
            chineseName = "\u585e\u5c14\u7ef4\u4e9a\u8bed",
            koreanName = "\uc138\ub974\ube44\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "塞尔维亚语",
                "en" to "Serbian",
                "ja" to "セルビア語",
                "de" to "Serbisch",
                "fr" to "serbe",
                "ko" to "세르비아어",
                "zh-Hant" to "塞爾維亞語",
                "es" to "serbio"
            )
        ),
        Entry(
            code = "scn",
            nativeName = "sicilianu",
            englishName = "Sicilian",
            chineseName = "\u897f\u897f\u91cc\u8bed",
            koreanName = "\uc2dc\uce60\ub9ac\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "西西里语",
                "en" to "Sicilian",
                "ja" to "シチリア語",
                "de" to "Sizilianisch",
                "fr" to "sicilien",
                "ko" to "시칠리아어",
                "zh-Hant" to "西西里語",
                "es" to "siciliano"
            )
        ),
        Entry(
            code = "sd",
            nativeName = "سنڌي",
            englishName = "Sindhi",
            chineseName = "\u4fe1\u5fb7\u8bed",
            koreanName = "\uc2e0\ub514\uc5b4",
            localizedNames = mapOf(
                "zh" to "信德语",
                "en" to "Sindhi",
                "ja" to "シンド語",
                "de" to "Sindhi",
                "fr" to "sindhi",
                "ko" to "신디어",
                "zh-Hant" to "信德語",
                "es" to "sindi"
            )
        ),
        Entry(
            code = "si",
            nativeName = "සිංහල",
            englishName = "Sinhala",
            chineseName = "\u50e7\u4f3d\u7f57\u8bed",
            koreanName = "\uc2f1\ud560\ub77c\uc5b4",
            localizedNames = mapOf(
                "zh" to "僧伽罗语",
                "en" to "Sinhala",
                "ja" to "シンハラ語",
                "de" to "Singhalesisch",
                "fr" to "cingalais",
                "ko" to "싱할라어",
                "zh-Hant" to "僧伽羅語",
                "es" to "cingalés"
            )
        ),
        Entry(
            code = "sk",
            nativeName = "slovenčina",
            englishName = "Slovak",
            chineseName = "\u65af\u6d1b\u4f10\u514b\u8bed",
            koreanName = "\uc2ac\ub85c\ubc14\ud0a4\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "斯洛伐克语",
                "en" to "Slovak",
                "ja" to "スロバキア語",
                "de" to "Slowakisch",
                "fr" to "slovaque",
                "ko" to "슬로바키아어",
                "zh-Hant" to "斯洛伐克語",
                "es" to "eslovaco"
            )
        ),
        Entry(
            code = "sl",
            nativeName = "slovenščina",
            englishName = "Slovenian",
            chineseName = "\u65af\u6d1b\u6587\u5c3c\u4e9a\u8bed",
            koreanName = "\uc2ac\ub85c\ubca0\ub2c8\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "斯洛文尼亚语",
                "en" to "Slovenian",
                "ja" to "スロベニア語",
                "de" to "Slowenisch",
                "fr" to "slovène",
                "ko" to "슬로베니아어",
                "zh-Hant" to "斯洛維尼亞語",
                "es" to "esloveno"
            )
        ),
        Entry(
            code = "ajp",
            nativeName = "South Levantine Arabic",
            englishName = "South Levantine Arabic",
            chineseName = "\u5357\u9ece\u51e1\u7279\u963f\u62c9\u4f2f\u8bed",
            koreanName = "\ub0a8\ub808\ubc18\ud2b8 \uc544\ub78d\uc5b4",
            localizedNames = mapOf(
                "zh" to "南黎凡特阿拉伯语",
                "en" to "South Levantine Arabic",
                "ja" to "南レバント・アラビア語",
                "de" to "Südlevantinisches Arabisch",
                "fr" to "arabe levantin du Sud",
                "ko" to "남레반트 아랍어",
                "zh-Hant" to "南黎凡特阿拉伯語",
                "es" to "árabe levantino del sur"
            )
        ),
        Entry(
            code = "sw",
            nativeName = "Kiswahili",
            englishName = "Swahili",
            chineseName = "\u65af\u74e6\u5e0c\u91cc\u8bed",
            koreanName = "\uc2a4\uc640\ud790\ub9ac\uc5b4",
            localizedNames = mapOf(
                "zh" to "斯瓦希里语",
                "en" to "Swahili",
                "ja" to "スワヒリ語",
                "de" to "Suaheli",
                "fr" to "swahili",
                "ko" to "스와힐리어",
                "zh-Hant" to "史瓦希里語",
                "es" to "suajili"
            )
        ),
        Entry(
            code = "sv",
            nativeName = "svenska",
            englishName = "Swedish",
            chineseName = "\u745e\u5178\u8bed",
            koreanName = "\uc2a4\uc6e8\ub374\uc5b4",
            localizedNames = mapOf(
                "zh" to "瑞典语",
                "en" to "Swedish",
                "ja" to "スウェーデン語",
                "de" to "Schwedisch",
                "fr" to "suédois",
                "ko" to "스웨덴어",
                "zh-Hant" to "瑞典語",
                "es" to "sueco"
            )
        ),
        Entry(
            code = "tl",
            nativeName = "Tagalog",
            englishName = "Tagalog",
            chineseName = "\u4ed6\u52a0\u7984\u8bed",
            koreanName = "\ud0c0\uac08\ub85c\uadf8\uc5b4",
            localizedNames = mapOf(
                "zh" to "他加禄语",
                "en" to "Tagalog",
                "ja" to "タガログ語",
                "de" to "Tagalog",
                "fr" to "tagalog",
                "ko" to "타갈로그어",
                "zh-Hant" to "他加祿語",
                "es" to "tagalo"
            )
        ),
        Entry(
            code = "ta",
            nativeName = "தமிழ்",
            englishName = "Tamil",
            chineseName = "\u6cf0\u7c73\u5c14\u8bed",
            koreanName = "\ud0c0\ubc00\uc5b4",
            localizedNames = mapOf(
                "zh" to "泰米尔语",
                "en" to "Tamil",
                "ja" to "タミル語",
                "de" to "Tamil",
                "fr" to "tamoul",
                "ko" to "타밀어",
                "zh-Hant" to "坦米爾語",
                "es" to "tamil"
            )
        ),
        Entry(
            code = "acq",
            nativeName = "Ta’izzi-Adeni Arabic",
            englishName = "Ta’izzi-Adeni Arabic",
            chineseName = "\u5854\u4f0a\u5179-\u4e9a\u4e01\u963f\u62c9\u4f2f\u8bed",
            koreanName = "\ud0c0\uc774\uc988 \uc544\ub374 \uc544\ub78d\uc5b4",
            localizedNames = mapOf(
                "zh" to "塔伊兹-亚丁阿拉伯语",
                "en" to "Ta’izzi-Adeni Arabic",
                "ja" to "タイズ・アデン・アラビア語",
                "de" to "Ta’izzi-Aden-Arabisch",
                "fr" to "arabe de Taïz-Aden",
                "ko" to "타이즈 아덴 아랍어",
                "zh-Hant" to "塔伊茲-亞丁阿拉伯語",
                "es" to "árabe taizí-adení"
            )
        ),
        Entry(
            code = "te",
            nativeName = "తెలుగు",
            englishName = "Telugu",
            chineseName = "\u6cf0\u5362\u56fa\u8bed",
            koreanName = "\ud154\ub8e8\uad6c\uc5b4",
            localizedNames = mapOf(
                "zh" to "泰卢固语",
                "en" to "Telugu",
                "ja" to "テルグ語",
                "de" to "Telugu",
                "fr" to "télougou",
                "ko" to "텔루구어",
                "zh-Hant" to "泰盧固語",
                "es" to "telugu"
            )
        ),
        Entry(
            code = "th",
            nativeName = "ไทย",
            englishName = "Thai",
            chineseName = "\u6cf0\u8bed",
            koreanName = "\ud0dc\uad6d\uc5b4",
            localizedNames = mapOf(
                "zh" to "泰语",
                "en" to "Thai",
                "ja" to "タイ語",
                "de" to "Thailändisch",
                "fr" to "thaï",
                "ko" to "태국어",
                "zh-Hant" to "泰語",
                "es" to "tailandés"
            )
        ),
        Entry(
            code = "sq",
            nativeName = "shqip",
            englishName = "Tosk Albanian",
            chineseName = "\u6258\u65af\u514b\u963f\u5c14\u5df4\u5c3c\u4e9a\u8bed",
            koreanName = "\uc54c\ubc14\ub2c8\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "阿尔巴尼亚语",
                "en" to "Tosk Albanian",
                "ja" to "アルバニア語",
                "de" to "Albanisch",
                "fr" to "albanais",
                "ko" to "알바니아어",
                "zh-Hant" to "阿爾巴尼亞語",
                "es" to "albanés"
            )
        ),
        Entry(
            code = "zh_tw",
            nativeName = "繁體中文",
            englishName = "Traditional Chinese",
            chineseName = "\u7e41\u4f53\u4e2d\u6587",
            koreanName = "\uc911\uad6d\uc5b4(\ubc88\uccb4)",
            localizedNames = mapOf(
                "zh" to "繁体中文",
                "en" to "Traditional Chinese",
                "ja" to "繁体中国語",
                "de" to "Chinesisch (traditionell)",
                "fr" to "chinois traditionnel",
                "ko" to "중국어(번체)",
                "zh-Hant" to "繁體中文",
                "es" to "chino tradicional"
            )
        ),
        Entry(
            code = "aeb",
            nativeName = "Tunisian Arabic",
            englishName = "Tunisian Arabic",
            chineseName = "\u7a81\u5c3c\u65af\u963f\u62c9\u4f2f\u8bed",
            koreanName = "\ud280\ub2c8\uc9c0 \uc544\ub78d\uc5b4",
            localizedNames = mapOf(
                "zh" to "突尼斯阿拉伯语",
                "en" to "Tunisian Arabic",
                "ja" to "チュニジア・アラビア語",
                "de" to "Tunesisches Arabisch",
                "fr" to "arabe tunisien",
                "ko" to "튀니지 아랍어",
                "zh-Hant" to "突尼西亞阿拉伯語",
                "es" to "árabe tunecino"
            )
        ),
        Entry(
            code = "tr",
            nativeName = "Türkçe",
            englishName = "Turkish",
            chineseName = "\u571f\u8033\u5176\u8bed",
            koreanName = "\ud280\ub974\ud0a4\uc608\uc5b4",
            localizedNames = mapOf(
                "zh" to "土耳其语",
                "en" to "Turkish",
                "ja" to "トルコ語",
                "de" to "Türkisch",
                "fr" to "turc",
                "ko" to "튀르키예어",
                "zh-Hant" to "土耳其語",
                "es" to "turco"
            )
        ),
        Entry(
            code = "uk",
            nativeName = "українська",
            englishName = "Ukrainian",
            chineseName = "\u4e4c\u514b\u5170\u8bed",
            koreanName = "\uc6b0\ud06c\ub77c\uc774\ub098\uc5b4",
            localizedNames = mapOf(
                "zh" to "乌克兰语",
                "en" to "Ukrainian",
                "ja" to "ウクライナ語",
                "de" to "Ukrainisch",
                "fr" to "ukrainien",
                "ko" to "우크라이나어",
                "zh-Hant" to "烏克蘭語",
                "es" to "ucraniano"
            )
        ),
        Entry(
            code = "ur",
            nativeName = "اردو",
            englishName = "Urdu",
            chineseName = "\u4e4c\u5c14\u90fd\u8bed",
            koreanName = "\uc6b0\ub974\ub450\uc5b4",
            localizedNames = mapOf(
                "zh" to "乌尔都语",
                "en" to "Urdu",
                "ja" to "ウルドゥー語",
                "de" to "Urdu",
                "fr" to "ourdou",
                "ko" to "우르두어",
                "zh-Hant" to "烏爾都語",
                "es" to "urdu"
            )
        ),
        Entry(
            code = "vec",
            nativeName = "veneto",
            englishName = "Venetian",
            chineseName = "\u5a01\u5c3c\u65af\u8bed",
            koreanName = "\ubca0\ub124\uce58\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "威尼斯语",
                "en" to "Venetian",
                "ja" to "ヴェネト語",
                "de" to "Venetisch",
                "fr" to "vénitien",
                "ko" to "베네치아어",
                "zh-Hant" to "威尼斯語",
                "es" to "véneto"
            )
        ),
        Entry(
            code = "vi",
            nativeName = "Tiếng Việt",
            englishName = "Vietnamese",
            chineseName = "\u8d8a\u5357\u8bed",
            koreanName = "\ubca0\ud2b8\ub0a8\uc5b4",
            localizedNames = mapOf(
                "zh" to "越南语",
                "en" to "Vietnamese",
                "ja" to "ベトナム語",
                "de" to "Vietnamesisch",
                "fr" to "vietnamien",
                "ko" to "베트남어",
                "zh-Hant" to "越南語",
                "es" to "vietnamita"
            )
        ),
        Entry(
            code = "war",
            nativeName = "Waray",
            englishName = "Waray",
            chineseName = "\u74e6\u83b1\u8bed",
            koreanName = "\uc640\ub77c\uc774\uc5b4",
            localizedNames = mapOf(
                "zh" to "瓦瑞语",
                "en" to "Waray",
                "ja" to "ワライ語",
                "de" to "Waray",
                "fr" to "waray",
                "ko" to "와라이어",
                "zh-Hant" to "瓦瑞語",
                "es" to "samareño"
            )
        ),
        Entry(
            code = "cy",
            nativeName = "Cymraeg",
            englishName = "Welsh",
            chineseName = "\u5a01\u5c14\u58eb\u8bed",
            koreanName = "\uc6e8\uc77c\uc2a4\uc5b4",
            localizedNames = mapOf(
                "zh" to "威尔士语",
                "en" to "Welsh",
                "ja" to "ウェールズ語",
                "de" to "Walisisch",
                "fr" to "gallois",
                "ko" to "웨일스어",
                "zh-Hant" to "威爾斯語",
                "es" to "galés"
            )
        ),
        Entry(
            code = "fa",
            nativeName = "فارسی",
            englishName = "Western Persian",
            chineseName = "\u897f\u6ce2\u65af\u8bed",
            koreanName = "\ud398\ub974\uc2dc\uc544\uc5b4",
            localizedNames = mapOf(
                "zh" to "波斯语",
                "en" to "Western Persian",
                "ja" to "ペルシア語",
                "de" to "Persisch",
                "fr" to "persan",
                "ko" to "페르시아어",
                "zh-Hant" to "波斯語",
                "es" to "persa"
            )
        )
    )
}

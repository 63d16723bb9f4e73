/*
 * Declares a MapStruct mapper between the network CardVo and the database CardEntity.
 * Mappers.getMapper looks up the generated implementation, which is then shared through INSTANCE.
 */
package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardEntity
import org.mapstruct.Mapper
import org.mapstruct.factory.Mappers

@Mapper
interface CardMapper {

    fun toEntity(vo: CardVo): CardEntity

    fun toVo(entity: CardEntity): CardVo

    companion object {
        val INSTANCE: CardMapper = Mappers.getMapper(CardMapper::class.java)
    }
}

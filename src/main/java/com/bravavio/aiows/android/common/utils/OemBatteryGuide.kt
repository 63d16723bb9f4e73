package com.bravavio.aiows.android.common.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.bravavio.aiows.android.R

/**
 * 国产 ROM 后台保活引导
 *
 * <p>国产 ROM 对 app 后台限制激进, 锁屏后连接可能被切断. 用户级补救方案是**让用户在系统设置里把 app
 * 加入"自启动白名单 / 后台允许完全运行"**.
 *
 * <p>这里聚合四家 OEM 各自的"后台允许" 设置入口:
 *  - **华为 / 荣耀**
 *  - **小米 / 红米**
 *  - **OPPO / realme / OnePlus**
 *  - **vivo / iQOO**
 *
 * <p>设计原则:
 *  - <strong>只对 OEM 设备显示</strong>: 其它设备 [currentOem] 返回 null.
 *  - <strong>把所有候选 activity 试一遍</strong>: ROM 版本不同, 入口位置可能变;
 *    多候选兜底 + 最后 fallback app-detail.
 */
object OemBatteryGuide {

    private const val TAG = "OemBatteryGuide"

    /**
     * Each value covers a family of manufacturers that share the same settings entries; see
     * currentOem for the mapping.
     */
    enum class Oem { HUAWEI, XIAOMI, OPPO, VIVO }

    /** 当前设备非 OEM → 整个模块沉默 (caller 不弹对话框). */
    fun currentOem(): Oem? = when (Build.MANUFACTURER.uppercase()) {
        // 荣耀与华为共用同一组候选入口
        "HUAWEI", "HONOR" -> Oem.HUAWEI
        "XIAOMI", "REDMI" -> Oem.XIAOMI
        "OPPO", "ONEPLUS", "REALME" -> Oem.OPPO
        "VIVO", "IQOO" -> Oem.VIVO
        else -> null
    }

    fun isTargetOem(): Boolean = currentOem() != null

    /** 不同 OEM 的引导文案 key (R.string 资源). */
    fun dialogMessageRes(oem: Oem): Int = when (oem) {
        Oem.HUAWEI -> R.string.oem_guide_msg_huawei
        Oem.XIAOMI -> R.string.oem_guide_msg_xiaomi
        Oem.OPPO -> R.string.oem_guide_msg_oppo
        Oem.VIVO -> R.string.oem_guide_msg_vivo
    }

    /**
     * 依次尝试该 OEM 的"后台/自启动管理" 入口, 命中即跳. 全部未命中 fallback 到 app-detail 页.
     * 任何 startActivity 抛出的异常都吞掉继续下一个候选.
     */
    fun openSettings(context: Context) {
        val oem = currentOem()
        val candidates: List<ComponentName> = when (oem) {
            Oem.HUAWEI -> huaweiCandidates()
            Oem.XIAOMI -> xiaomiCandidates()
            Oem.OPPO -> oppoCandidates()
            Oem.VIVO -> vivoCandidates()
            // Non-target devices get an empty list and go straight to the app-details page.
            // Callers are expected to check isTargetOem first.
            null -> emptyList()
        }
        // Candidates are tried in list order and the first one that starts wins, so the more
        // current entry should stay ahead of older ones. A missing activity throws, which moves on
        // to the next candidate.
        for (cn in candidates) {
            try {
                // NEW_TASK is needed because the context may not be an Activity, for example the
                // application context.
                val intent = Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Log.i(TAG, "openSettings hit: ${cn.flattenToShortString()}")
                // Returning here skips the app-details fallback, so at most one settings screen is
                // opened.
                return
            } catch (e: Exception) {
                Log.d(TAG, "openSettings miss ${cn.flattenToShortString()}: ${e.javaClass.simpleName}")
            }
        }
        // fallback: 跳应用详情页, 至少让用户能进系统设置里手开, 比空着强
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Log.i(TAG, "openSettings fallback to APP details")
        } catch (e: Exception) {
            // The last failure is only logged, so the user sees nothing happen and gets no error.
            Log.w(TAG, "openSettings: even APP details fallback failed", e)
        }
    }

    // ===== 各 OEM 候选入口 (按顺序尝试, 命中即停) =====

    private fun huaweiCandidates(): List<ComponentName> = listOf(
        // 启动管理 列表
        ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        ),
        // 启动管理 控制页
        ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupAppControlActivity",
        ),
        // "受保护应用"
        ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity",
        ),
        // appcontrol 下的启动管理入口
        ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
        ),
    )

    /**
     * MIUI entry points, tried in order. The class name is written exactly as it appears in that
     * package.
     */
    private fun xiaomiCandidates(): List<ComponentName> = listOf(
        // 自启动管理
        ComponentName(
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity",
        ),
        // securityscan 下的替代入口
        ComponentName(
            "com.miui.securityscan",
            "com.miui.permcenter.MainAcitvity",
        ),
    )

    /**
     * ColorOS entries come first, and the legacy com.oppo.safe package is the last resort.
     */
    private fun oppoCandidates(): List<ComponentName> = listOf(
        // ColorOS: 启动管理
        ComponentName(
            "com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        ),
        // ColorOS 旧入口
        ComponentName(
            "com.coloros.safecenter",
            "com.coloros.safecenter.startupapp.StartupAppListActivity",
        ),
        // 老 OPPO 顶级包名
        ComponentName(
            "com.oppo.safe",
            "com.oppo.safe.permission.startup.StartupAppListActivity",
        ),
    )

    /**
     * The second entry lives in a separate package that only some devices have.
     */
    private fun vivoCandidates(): List<ComponentName> = listOf(
        // 后台运行管理
        ComponentName(
            "com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        ),
        // iQOO: 白名单
        ComponentName(
            "com.iqoo.secure",
            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        ),
    )
}

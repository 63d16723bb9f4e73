/*
 * Maps a cpw error code to one recovery action. Three literal codes are compared ignoring case;
 * otherwise CellularCpwErrors.needsReissue decides, and everything else gets NONE.
 */
package com.bravavio.aiows.android.box.device.cellular

/**
 * cpw 错误码对应的恢复动作。
 */
enum class CpwRecovery {
    NONE,

    /** AUTH_REQUIRED：先重新鉴权，再重试。 */
    REAUTH_THEN_RETRY,

    /** INCOMPLETE / INVALID：重试本次事务。 */
    RETRY_TRANSACTION,

    /** 凭据型拒绝——只能重下发。 */
    REISSUE;

    companion object {
        /**
         * The literal checks run first, so they win even if needsReissue would also accept the
         * same code.
         */
        fun of(code: String): CpwRecovery =
            when {
                code.equals("AUTH_REQUIRED", ignoreCase = true) -> REAUTH_THEN_RETRY
                code.equals("INCOMPLETE", ignoreCase = true) ||
                    code.equals("INVALID", ignoreCase = true) -> RETRY_TRANSACTION
                CellularCpwErrors.needsReissue(code) -> REISSUE
                else -> NONE
            }
    }
}

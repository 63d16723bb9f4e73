// Stand-in for the EMAS APM SDK core's annotations.concurrent.Background (the SDK's core is not
// available): the qualifier of the background ExecutorService.
package com.aliyun.emas.apm.annotations.concurrent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Background {
}

/*
 * Source languages an ExceptionModel can name; Unknown is the Builder default.
 */
package com.aliyun.emas.apm.crash;

public enum SourceLanguage {
    Unknown, CSharp, Lua, Dart
}

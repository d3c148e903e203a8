/*
 * One public static code that any class may read or write, with no locking. It stays 0 until a
 * script sets it.
 */
package com.quavotix.android.agent.device;

/**
 * Status of the last SSI script: 9000 success, 7001 failure, 7002 busy or I/O error, 7003 denied.
 * CcmService.processScript sets it and SeJobExecutor reads it.
 */
public class ServiceResult {
    public static int resultCode = 0;
}

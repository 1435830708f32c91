/*
 * Pairs each named API outcome with a fixed number, read through getCode.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Numeric codes the API answers with.
 */
public class APICodes {
    public enum CodeEnum {
        MAIL_SENDING_FAILED(4012);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}

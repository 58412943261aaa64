// Stand-in for the Tair client's result codes.
package com.taobao.tair;

public enum ResultCode {
    SUCCESS,
    DATANOTEXSITS,
}

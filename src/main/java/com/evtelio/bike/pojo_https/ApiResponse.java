// Server reply: one flat JSON object {"code":1,"msg":"...", <the data's own fields>}; code 1 = success.
package com.evtelio.bike.pojo_https;

import java.io.Serializable;

/**
 * Envelope of a server reply. code and msg are read from the reply; data is the same reply read
 * as the type the request asked for, and result is the raw reply text. The classes that extend
 * this one are such data types, so they carry code and msg as well.
 */
public class ApiResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String msg;
    private transient Object data;
    private transient String result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}

package com.evtelio.bike.pojo;

/**
 * A command to the bike, written to it as Gson JSON with these short names: lt light, st start
 * state, ge assist gear, md drive mode, ve firmware version in tenths.
 */
public class BlueToothRequstInfo {

    private String lt;
    private String st;
    private String ge;
    private String md;
    private String ve;

    public BlueToothRequstInfo() {
    }

    public BlueToothRequstInfo(String lt, String st, String ge, String md, String ve) {
        this.lt = lt;
        this.st = st;
        this.ge = ge;
        this.md = md;
        this.ve = ve;
    }

    public void setLt(String lt) {
        this.lt = lt;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setGe(String ge) {
        this.ge = ge;
    }

    public void setMd(String md) {
        this.md = md;
    }

    public void setVe(String ve) {
        this.ve = ve;
    }
}

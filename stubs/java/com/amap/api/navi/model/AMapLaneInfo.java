// Stand-in for AMap's AMapLaneInfo: only the type is used (a parameter of an AMapNaviListener method the
// stand-in navigation never reports).
package com.amap.api.navi.model;

public class AMapLaneInfo {
}

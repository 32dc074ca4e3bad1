// Stand-in for AutoNavi's TrafficFacilityInfo: only the type is used (a parameter of an
// AMapNaviListener method the stand-in navigation never reports).
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}

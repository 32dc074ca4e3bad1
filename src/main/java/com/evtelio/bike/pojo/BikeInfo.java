/*
 * API response body for one bike: picture URL, id, total mileage and total time, held in public
 * fields that callers read directly.
 */
package com.evtelio.bike.pojo;

import com.evtelio.bike.pojo_https.ApiResponse;

import java.io.Serializable;

public class BikeInfo extends ApiResponse implements Serializable {

	private static final long serialVersionUID = 5242717225781822319L;
	public String bike_picture_url;// 车的照片
	public String bike_id;
	public float total_mileage;// 总里程
	public float total_time;// 整板累计时长
}

/*
 * API response item with an id, a title and a description in public fields.
 */
package com.evtelio.bike.pojo;

import com.evtelio.bike.pojo_https.ApiResponse;

import java.io.Serializable;

public class BikeModelContentItem extends ApiResponse implements Serializable {

	public int id;
	public String title;
	public String description;
}

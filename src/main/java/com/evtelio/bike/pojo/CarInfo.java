/*
 * Bound bike's frame number, Bluetooth number and model code, received as an API response and
 * stored inside AppParams. Feature checks and the display name are not stored; each call passes
 * the current model string to BikeModels.
 */
package com.evtelio.bike.pojo;

import com.evtelio.bike.pojo_https.ApiResponse;
import com.evtelio.bike.util.BikeModels;

import java.io.Serializable;

public class CarInfo extends ApiResponse implements Serializable {
	private static final long serialVersionUID = 5242717225781822319L;
	private String carNumber;// 车架号
	private String bluetooth_number;// 蓝牙号
	private String model;// 车型号

	public String getCarNumber() {
		return carNumber;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public String getCarBluetoothNumber() {
		return bluetooth_number;
	}

	public void setCarBluetoothNumber(String carBluetoothNumber) {
		this.bluetooth_number = carBluetoothNumber;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * Gives exactly what hssFindBtn gives for the same model, since both call the same BikeModels
	 * check.
	 */
	public boolean hasLight() {
		return BikeModels.isNonSupportedModel(model);
	}

	/**
	 * Result comes straight from BikeModels.isNonSupportedModel for the same model string.
	 */
	public boolean hssFindBtn() {
		return BikeModels.isNonSupportedModel(model);
	}

	/**
	 * Looked up from the model code on every call, so a change made through setModel shows up at
	 * once.
	 */
	public String getName() {
		return BikeModels.getModelName(model);
	}

}

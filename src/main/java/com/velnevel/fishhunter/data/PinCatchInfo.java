/*
 * Pairs a PinInfoModel with a CatchData in public serializable fields that start null.
 */
package com.velnevel.fishhunter.data;

import java.io.Serializable;

public class PinCatchInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public PinInfoModel pininfoModel;
	public CatchData catchData;

}

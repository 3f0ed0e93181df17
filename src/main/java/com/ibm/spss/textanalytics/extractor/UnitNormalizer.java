/*
 * Reuses WeightMeasureNormalizer unchanged: only the constructor is defined, and it passes the
 * name, the owning normalizers and the bean straight up, so all unit handling is inherited.
 */
package com.ibm.spss.textanalytics.extractor;

import com.qualara.rosetta.spssml.SPSSMLRawBean;

/**
 * Quantities with a unit ("12 volts"), normalized like weights and measures from the resource lines
 * "symbol:value:value" of the "Units" normalizer (e.g. "V:volt:volts" makes "12 volts" "12V").
 */
public class UnitNormalizer extends WeightMeasureNormalizer {

	public UnitNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		super(name, normalizers, bean);
	}
}

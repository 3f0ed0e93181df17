/*
 * Adds no behaviour of its own: the constructor hands its three arguments unchanged to
 * WeightMeasureNormalizer, which does all the loading and normalizing.
 */
package com.ibm.spss.textanalytics.extractor;

import com.qualara.rosetta.spssml.SPSSMLRawBean;

/**
 * Delays and periods ("two weeks", "3 days"): a number and a unit of time, normalized like weights
 * and measures from resource lines "symbol:value:value" (e.g. "wk:week:weeks" makes "two weeks"
 * "2wk"). "Delay" and "Period" each have their own resources.
 */
public class DelayNormalizer extends WeightMeasureNormalizer {

	public DelayNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		super(name, normalizers, bean);
	}
}

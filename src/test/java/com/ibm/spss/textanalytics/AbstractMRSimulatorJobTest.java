package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.legacy.CompoundAnalyser_Join_MR;

/**
 * The shuffle of AbstractMRSimulator, run through a real subclass: the join compound analyser
 * maps each term to keys, and the shuffle must bring together the records of one key, however
 * far apart the map wrote them, in key order and keeping their map order inside a group.
 */
public class AbstractMRSimulatorJobTest {

	@Test
	public void shuffleGroupsMapOutputByKey() throws Exception {
		CompoundAnalyser_Join_MR analyser = new CompoundAnalyser_Join_MR(new Dictionary(Language.en));
		String[] words = { "applepie", "lawsuits", "foodchoice", "choice of food", "apple pies",
				"foodchoices", "law suit", "foodchoice" };
		List<String> input = new ArrayList<String>();
		for (String word : words)
			input.add("\t" + word + "\t1000\t1\t"); // key, term, nbOcc, isTerm, nbComps

		List<String> output = analyser.shuffleAndReduce(analyser.map(input));

		List<String> expected = new ArrayList<String>();
		// "_ccdefhiooo": solid forms foodchoice, foodchoices, foodchoice; the last one wins
		expected.add("foodchoice\tchoice of food");
		expected.add("applepie\tapple pies");
		expected.add("lawsuits\tlaw suit");
		Assert.assertEquals(expected, output);
	}

	@Test
	public void shuffleOfTheNoArgumentAnalyserJoinsSolidAndOpenForms() throws Exception {
		CompoundAnalyser_Join_MR analyser = new CompoundAnalyser_Join_MR();
		List<String> input = new ArrayList<String>();
		for (String word : new String[] { "lawsuit", "choice of food", "law suit", "foodchoice" })
			input.add("\t" + word + "\t1000\t1\t");

		List<String> output = analyser.shuffleAndReduce(analyser.map(input));

		Assert.assertEquals(Arrays.asList("foodchoice\tchoice of food", "lawsuit\tlaw suit"), output);
	}
}

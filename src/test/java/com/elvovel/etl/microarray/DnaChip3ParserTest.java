/*
 * Runs DnaChip3Parser.main on a small tab-separated chip export with two experiments and checks
 * the pivoted file it writes. Each group of four columns that share an experiment prefix must
 * become its own row, keyed by experiment and probeset.
 */
package com.elvovel.etl.microarray;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DnaChip3ParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pivotsEachBlockOfFourColumnsIntoARowPerExperimentAndProbeset() throws Exception {
		File in = tmp.newFile("chip.txt");
		File out = new File(tmp.getRoot(), "chip_pivotted.txt");
		// Headers name each column "<experiment>_<field>", so 101 and 102 are the experiment ids.
		// The Detection and Call columns carry the letter call and the numeric call.
		Files.write(in.toPath(), Arrays.asList(
				"Probeset\t101_Signal\t101_Detection\t101_Call\t101_PValue\t102_Signal\t102_Detection\t102_Call\t102_PValue",
				"1007_s_at\t5.1\tP\t1\t0.01\t6.2\tA\t0\t0.2",
				"1053_at\t7.3\tP\t1\t0.02\t8.4\tM\t2\t0.03"));

		DnaChip3Parser.main(new String[] { in.getPath(), out.getPath() });

		// Only the header keeps a trailing tab. Rows go probeset by probeset, with the experiments
		// in column order inside each probeset.
		assertEquals(Arrays.asList(
				"EXP_ID\tPROBESET\tINTENSITY\tCALL\tNUM_CALL\tPVALUE\t",
				"101\t1007_s_at\t5.1\tP\t1\t0.01",
				"102\t1007_s_at\t6.2\tA\t0\t0.2",
				"101\t1053_at\t7.3\tP\t1\t0.02",
				"102\t1053_at\t8.4\tM\t2\t0.03"), Files.readAllLines(out.toPath()));
	}
}

/*
 * Reads a tab-separated microarray file whose first column is the probeset and whose other columns
 * come in fixed-size groups, one per experiment, and writes one row per experiment and probeset.
 * The header row builds the experiment id list that later rows index by column group.
 */
package com.elvovel.etl.microarray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * Pivots a microarray data file into one row per experiment and probeset.
 * 
 * 
 */

public class DnaChip3Parser {

	public DnaChip3Parser() {

	}

	public static void main(String[] args) {
		// Each experiment spans this many columns, so output rows hold id, probeset and four
		// values, matching the six headers.
		int expColumnNumbers = 4;
		String dataFile = "C:\\client\\C0524T03\\14559.txt";
		String outputFile = "C:\\client\\C0524T03\\14559_pivotted.txt";
		// Both paths must be given together; otherwise the defaults stand.
		if (args.length > 1) {
			dataFile = args[0];
			outputFile = args[1];
		}
		pivotData(expColumnNumbers, dataFile, outputFile);
	}

	/**
	 * generate the pivotted data file
	 */
	private static void pivotData(int expColumnNumbers, String dataFile,
			String outputFile) {
		File inputFile = new File(dataFile);
		BufferedReader br = null;
		BufferedWriter bw = null;

		try {
			br = new BufferedReader(new FileReader(inputFile));
			bw = new BufferedWriter(new FileWriter(outputFile));
			String line = "";
			int count = 0;
			String[] columnNames = new String[] { "EXP_ID", "PROBESET",
					"INTENSITY", "CALL", "NUM_CALL", "PVALUE" };
			ArrayList<String> expIds = new ArrayList<String>();
			while ((line = br.readLine()) != null) {
				String[] items = line.split("\t");
				if (count == 0) {
					// out put the headers
					for (String headerstr : columnNames) {
						bw.write(headerstr);
						bw.write("\t");
					}

				}
				if (count == 0) {
					String expId = null;
					int previous = -2;
					// Starting at -1 skips the probeset column; columns 0-3 map to experiment 0
					// and 4-7 to experiment 1, and each group's first column supplies an id, the
					// text before its first underscore.
					int currentLoc = -1;
					for (String expCoded : items) {
						int expCurrent = -1;

						// compute the expCurrent if this is not the probeset
						// columns
						if (currentLoc >= 0) {
							expCurrent = currentLoc / expColumnNumbers;
						}
						// generate the exp ids list, skipping the probeset column
						if (currentLoc >= 0 && expCurrent > previous) {
							expId = expCoded.split("_")[0];
							expIds.add(expId);
							previous = expCurrent;

						}
						currentLoc++;
					}
				} else {
					int previous = -2;
					int currentLoc = -1;
					int expCurrent = -1;
					String probeset = null;
				
					for (String item : items) {
						if(currentLoc<0){
							probeset=item;
							}else{
						// compute the expCurrent
						expCurrent = currentLoc / expColumnNumbers;
						// A group's first value starts a new output line keyed by its experiment
						// id; later values are appended with tabs.
						if (expCurrent > previous) {
							bw.newLine();
							bw.write(expIds.get(expCurrent));
							bw.write("\t");
							bw.write(probeset);
							bw.write("\t");
							bw.write(item);
							previous = expCurrent;
						} else {
							bw.write("\t");
							bw.write(item);
						}
						}

						currentLoc++;
					}
				}
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Flushing here keeps buffered rows even when reading stopped on an exception.
			try {
				if (bw != null) {
					bw.flush();
					bw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}

/*
 * Turns a wide CSV of per-provider survey results into SQL INSERT statements, one per question and
 * provider. The header row supplies provider names, with each provider taking two columns after
 * the first. Each later row gives the question text followed by mean and count pairs. Output ends
 * with "go", and errors are printed rather than thrown.
 */
package com.elvovel.etl.ps;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PressGaneyPivot {

	public static void main(String[] args) {

		// With fewer than two arguments, fixed default paths are used.
		if (args.length > 1)
			pivotData(args[0], args[1]);
		else
			pivotData("C:\\temp\\pg_2009_09_05_o.csv", "C:\\temp\\pg_2009_09_05_piv.txt");
	}

	private static void pivotData(String dataFile, String outputFile) {
		File inputFile = new File(dataFile);

		BufferedWriter writer = null;
		CSVReader csvReader = null;

		String insertPrefix = "INSERT INTO src_press_ganey(question_string, provider_name, mean, n_count, source_file_name, etl_date) values (";
		int lineRead = 0;
		try {

			writer = new BufferedWriter(new FileWriter(outputFile));

			csvReader = new CSVReader(new BufferedReader(new FileReader(inputFile)), ',');

			int cCount = -1;
			int providerIndex = 0;
			int count = 0;

			String[] tokens = null;
			String colStr = null;

			// Caps processing at 3000 rows, counting the header.
			lineRead = 3000;

			String[] headerArray = new String[] {
					"Question", "Provider", "Mean", "N"
			};

			// Provider names are indexed by column pair, holding up to 2000 providers.
			String[] providerArray = new String[2000];
			String mean = null;
			String num = null;

			while ((tokens = csvReader.readNext()) != null) {
				if (count >= lineRead)
					break;

				// This if else block is needed to determine the provider names from the data file header.
				if (count == 0) {
					cCount = -1;
					providerIndex = 0;
					for (String token : tokens) {
						if (cCount >= 0) {
							// Columns after the first map in pairs: cCount 0 and 1 give provider
							// 0, and 2 and 3 give provider 1.
							providerIndex = cCount / 2;
							// Only the first header of each pair sets the name, with its last four
							// characters dropped.
							if (providerArray[providerIndex] == null)
								providerArray[providerIndex] = token.substring(0, token.length() - 4).trim();
						}
						++cCount;
					}
				}
				else {
					cCount = -1;
					providerIndex = 0;
					colStr = null;
					mean = null;
					num = null;
					for (String token : tokens) {
						if (cCount < 0) {
							// Quotes are doubled so the text fits inside an SQL string literal.
							colStr = token.trim().replaceAll("'", "''");
						}
						else {
							if (mean == null) {
								mean = token;
							}
							else if (num == null) {
								num = token;
								// cCount here is the pair's second column, so cCount 3 gives
								// provider 1.
								providerIndex = cCount / 2;

								// Write the sql string
								writer.write(insertPrefix);
								writer.write("'");
								writer.write(colStr);
								writer.write("',");

								writer.write("'");
								writer.write(providerArray[providerIndex].replaceAll("'", "''"));
								writer.write("',");

								// Non-numeric values are written as SQL null.
								writer.write(getValidNumString(mean));
								writer.write(",");

								writer.write(getValidNumString(num));
								writer.write(",");

								writer.write("'");
								writer.write(inputFile.getName().replaceAll("'", "''"));
								writer.write("',");

								writer.write("getdate());");
								writer.newLine();

								// Resetting both lets the next column pair start a new statement.
								mean = null;
								num = null;
							}
						}
						++cCount;
					}
				}

				++count;
			}

			writer.write("go");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Partial output is still flushed and closed after an error.
			if (csvReader != null) {
				try {
					csvReader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns s unchanged if Double.parseDouble accepts it, otherwise "null"; "4.5" stays and ""
	 * becomes null.
	 */
	private static String getValidNumString(String s) {
		String out = "null";
		boolean isNum = true;
		try {
			Double.parseDouble(s);
		}
		catch (NumberFormatException nfe) {
			isNum = false;
		}

		if (isNum)
			out = s;

		return out;
	}
}

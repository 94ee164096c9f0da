/*
 * Tests TrialDataPivoter.main on one study file in two runs. The first run writes an XML column
 * template. The test rewrites the template to pair a value column with its unit column and to drop
 * the site column, then runs the pivoter again. The test then checks the category row and the
 * pivoted measurements in the DW1 database under the temporary folder.
 */
package com.elvovel.etl.pivoter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrialDataPivoterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void registersTheCategoryAndPivotsEachValueCellWithItsUnit() throws Exception {
		System.setProperty("dw1.dir", tmp.getRoot().getPath());
		File work = tmp.newFolder("work");
		// Site, Subject and Visit are reserved columns. HGB and WBC are value columns, and only
		// HGB has a unit column next to it.
		Files.write(new File(work, "STUDY1+LABS_PRIMARY_ENDPOINT.txt").toPath(), Arrays.asList(
				"Site\tSubject\tVisit\tHGB\tHGB Unit\tWBC",
				"X1\tS1\tV1\t13.5\tg/dL\t5.2",
				"X1\tS2\tV2\t12.1\tg/dL\t."));

		// the column map is the one shipped at the project root, the default column map folder
		TrialDataPivoter.main(new String[] { work.getPath() });
		Path template = new File(work, "STUDY1+LABS_PRIMARY_ENDPOINT.XML").toPath();
		// the site column is kept as a reserved column but mapped to NULL, so it is not loaded
		Files.write(template, new String(Files.readAllBytes(template)).replace(
				"<dataWithUnitPositions class=\"linked-hash-map\"/>",
				"<dataWithUnitPositions class=\"linked-hash-map\"><entry><int>3</int><int>4</int></entry></dataWithUnitPositions>").replace(
				"<reservedColumnMapping class=\"linked-hash-map\">",
				"<reservedColumnMapping class=\"linked-hash-map\"><entry><int>0</int><string>NULL</string></entry>").getBytes());
		TrialDataPivoter.main(new String[] { work.getPath() });

		// The expected path turns the file name's "+" into "\" and its "_" into spaces.
		assertEquals(Arrays.asList("STUDY1+LABS_PRIMARY_ENDPOINT|STUDY1\\LABS PRIMARY ENDPOINT"),
				rows("SELECT CATEGORY_CD, CATEGORY_PATH FROM STG_CATEGORY"));
		// S2's WBC is ".", so it gives no row. WBC has no unit column, so UNIT_CD is null.
		// DATASET_NAME is the file name in upper case.
		assertEquals(Arrays.asList(
				"S1|V1|HGB|13.5|g/dL|STUDY1+LABS_PRIMARY_ENDPOINT|P",
				"S1|V1|WBC|5.2|null|STUDY1+LABS_PRIMARY_ENDPOINT|P",
				"S2|V2|HGB|12.1|g/dL|STUDY1+LABS_PRIMARY_ENDPOINT|P"),
				rows("SELECT SUBJECT_ID, VISIT_NAME, DATA_LABEL, DATA_VALUE, UNIT_CD, CATEGORY_CD, ENDPOINT_FLAG"
						+ " FROM TIME_POINT_MEASUREMENT WHERE DATASET_NAME=? ORDER BY SUBJECT_ID, DATA_LABEL",
						"STUDY1+LABS_PRIMARY_ENDPOINT.TXT"));
	}

	/**
	 * Binds params to positions 1, 2 and so on, in order. Each row is joined with "|", and a SQL
	 * null shows as "null" because StringBuilder appends it that way.
	 */
	private static List<String> rows(String sql, String... params) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1520:DW1", "i2b2_lz", "");
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
					row.append(col > 1 ? "|" : "").append(rs.getString(col));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}

/*
 * Tests GPLAnnotationParser.main on a work folder, usually in two runs. The first run writes
 * jobs.txt and a GPL<n>.XML column template next to the data file. The test may edit that template
 * before the second run loads the rows into GPL_DATA_NEW. The loaded rows are then read back over
 * JDBC from the DW1 database that dw1.dir places under the temporary folder.
 */
package com.elvovel.etl.microarray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPLAnnotationParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File work;

	@Before
	public void useTemporaryFolderAndDatabase() throws Exception {
		// The jdbc:oracle:thin: driver keeps one database file per SID in the folder this property
		// names. Because TemporaryFolder is new for each test, every test starts with an empty
		// DW1.
		System.setProperty("dw1.dir", tmp.getRoot().getPath());
		work = tmp.newFolder("work");
	}

	@Test
	public void loadsEveryRowWithALastValueAndStripsMarkup() throws Exception {
		// p1's gene is ".", which counts as no value, so p1 is left out of the expected map. The
		// markup in p0 is expected to come out as "abc /// x".
		List<String> lines = new ArrayList<String>(Arrays.asList("ID\tDate\tGene",
				"p0\t2009\tabc<ref>x</ref>", "p1\t2009\t."));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("p0", "abc /// x");
		// Rows p2 to p59 make 58 plain rows, so the expected map has 59 probes.
		for (int i = 2; i < 60; i++) {
			lines.add("p" + i + "\t2009\tg" + i);
			expected.put("p" + i, "g" + i);
		}
		Files.write(new File(work, "GPL570.txt").toPath(), lines);

		GPLAnnotationParser.main(new String[] { work.getPath() });
		// After the first run, jobs.txt holds only the file name, ended by a CRLF.
		assertEquals("GPL570.txt\r\n", new String(Files.readAllBytes(new File(work, "jobs.txt").toPath())));
		// a reserved column mapped to NULL is not loaded
		File template = new File(work, "GPL570.XML");
		// Mapping the Date column to NULL keeps it out of the load, so only the probe id and the
		// gene are checked.
		Files.write(template.toPath(), new String(Files.readAllBytes(template.toPath())).replace("ANNOTATION_DATE", "NULL").getBytes());
		GPLAnnotationParser.main(new String[] { work.getPath() });

		assertEquals(expected, genesByProbe("GPL570"));
	}

	@Test
	public void loadsNothingWhenTheHeaderHasFewerThanThreeFields() throws Exception {
		Files.write(new File(work, "GPL1.txt").toPath(), Arrays.asList("ID\tGene", "p1\t2009\tg1"));

		GPLAnnotationParser.main(new String[] { work.getPath() });
		// Both runs are needed. The header has only two fields, so the second run logs the
		// delimiter error and loads nothing.
		GPLAnnotationParser.main(new String[] { work.getPath() });

		assertEquals(new HashMap<String, String>(), genesByProbe("GPL1"));
		String log = new String(Files.readAllBytes(new File(work, "run.log").toPath()));
		assertTrue(log, log.contains("ERROR - Unknown data delimiter"));
	}

	/**
	 * Maps PROBE_ID to GENE_ID for one platform. A repeated probe id would overwrite the earlier
	 * gene.
	 */
	private static Map<String, String> genesByProbe(String platform) throws Exception {
		Map<String, String> genes = new HashMap<String, String>();
		try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1520:DW1", "reference", "");
				PreparedStatement stmt = conn.prepareStatement("SELECT PROBE_ID, GENE_ID FROM GPL_DATA_NEW WHERE PLATFORM=?")) {
			stmt.setString(1, platform);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				genes.put(rs.getString(1), rs.getString(2));
			}
		}
		return genes;
	}
}

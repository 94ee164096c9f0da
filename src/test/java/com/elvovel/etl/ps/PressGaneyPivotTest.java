/*
 * Runs PressGaneyPivot.main on a survey CSV that has a Mean and an N column for each provider. It
 * checks that the output is an insert script with one statement per question and provider, ended
 * by "go".
 */
package com.elvovel.etl.ps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PressGaneyPivotTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesOneInsertPerQuestionAndProvider() throws Exception {
		File in = tmp.newFile("pg.csv");
		File out = new File(tmp.getRoot(), "pg_piv.txt");
		// The provider name is the header text before " Mean" or " N". Dr Jones has an empty N for
		// the first question.
		Files.write(in.toPath(), Arrays.asList(
				"Question,Dr Smith Mean,Dr Smith N,Dr Jones Mean,Dr Jones N",
				"Doctor's courtesy,4.5,10,3.2,",
				"Wait time,2.0,8,4.1,7"));

		PressGaneyPivot.main(new String[] { in.getPath(), out.getPath() });

		String insert = "INSERT INTO src_press_ganey(question_string, provider_name, mean, n_count, source_file_name, etl_date) values (";
		// The apostrophe in the question is doubled inside its quotes, and the empty N becomes
		// null. The source file name is the bare name, not the path. The statements run question
		// by question, with providers in header order.
		assertEquals(Arrays.asList(
				insert + "'Doctor''s courtesy','Dr Smith',4.5,10,'pg.csv',getdate());",
				insert + "'Doctor''s courtesy','Dr Jones',3.2,null,'pg.csv',getdate());",
				insert + "'Wait time','Dr Smith',2.0,8,'pg.csv',getdate());",
				insert + "'Wait time','Dr Jones',4.1,7,'pg.csv',getdate());",
				"go"), Files.readAllLines(out.toPath()));
	}
}

/*
 * Checks App.main against a fresh temporary git repository: staged .sql files must be merged into
 * temp/sqltemp.sql, and each function in a database schema must be written to sp/ as its exact
 * definition. Before each test, repositorio runs git init and then sets the static App.path to
 * that directory. The git helper runs git there.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs App.main as the program does, with App.path at a temporary git repository; main also reads
 * the database named by DB_URL, DB_USER and DB_PASSWORD (see .ci/run).
 */
class AppTest {

	@TempDir
	Path repo;

	void git(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "git";
		System.arraycopy(args, 0, command, 1, args.length);
		// Output goes to the console through inheritIO, and any nonzero exit code from git fails
		// the test.
		assertEquals(0, new ProcessBuilder(command).directory(repo.toFile()).inheritIO().start().waitFor());
	}

	@BeforeEach
	void repositorio() throws Exception {
		git("init", "-q");
		App.path = repo.toString();
	}

	@Test
	void mergesStagedSqlFiles() throws Exception {
		Files.writeString(repo.resolve("a.sql"), "select 1;\nselect 2;\n");
		Files.createDirectory(repo.resolve("sub"));
		Files.writeString(repo.resolve("sub/b.SQL"), "select 3\nfrom dual");
		Files.writeString(repo.resolve("notes.txt"), "nada\n");
		Files.writeString(repo.resolve("gone.sql"), "select 4;\n");
		git("add", "a.sql", "sub/b.SQL", "notes.txt", "gone.sql");
		// gone.sql stays staged but is deleted from disk, and notes.txt is not .sql, so the
		// expected text includes neither; the upper-case .SQL file is included.
		Files.delete(repo.resolve("gone.sql"));

		App.main(new String[0]);

		// The a.sql content already ends in a newline, so only ";\n\n" follows it; b.SQL lacks
		// one, so "\n;\n\n" follows it.
		assertEquals("select 1;\nselect 2;\n;\n\nselect 3\nfrom dual\n;\n\n",
				Files.readString(new File(App.path, "temp/sqltemp.sql").toPath()));
	}

	@Test
	void keepsEachRoutineInSpFolder() throws Exception {
		Connection db = new Driver().statement.getConnection();
		try (Statement st = db.createStatement()) {
			st.execute("drop schema if exists prueba_sp cascade; create schema prueba_sp;"
					+ "create function prueba_sp.suma(a integer, b integer) returns integer language sql as 'select a + b';"
					+ "create function prueba_sp.doble(x text) returns text language plpgsql as $$begin return x || x; end$$;");
			// The second run must replace the copies that the first one wrote.
			App.main(new String[0]);
			App.main(new String[0]);

			// Nothing is staged in this repository, so no merged file may exist.
			assertFalse(new File(App.path, "temp/sqltemp.sql").exists());
			// Keys give the expected file names, which include the argument names; values are
			// regprocedure signatures, which list only the types.
			Map<String, String> firmas = Map.of("prueba_sp.suma(a integer, b integer)", "prueba_sp.suma(integer, integer)",
					"prueba_sp.doble(x text)", "prueba_sp.doble(text)");
			PreparedStatement ps = db.prepareStatement("select pg_get_functiondef(?::regprocedure)");
			for (Map.Entry<String, String> firma : firmas.entrySet()) {
				ps.setString(1, firma.getValue());
				ResultSet rs = ps.executeQuery();
				rs.next();
				assertEquals(rs.getString(1), Files.readString(repo.resolve("sp/" + firma.getKey() + ".sql")));
			}
		} finally {
			// The cleanup runs in finally, so the schema is dropped even when an assertion fails.
			db.createStatement().execute("drop schema if exists prueba_sp cascade");
			db.close();
		}
	}
}

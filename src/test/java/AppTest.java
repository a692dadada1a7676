import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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
		assertEquals(0, new ProcessBuilder(command).directory(repo.toFile()).inheritIO().start().waitFor());
	}

	@Test
	void mergesStagedSqlFiles() throws Exception {
		git("init", "-q");
		Files.writeString(repo.resolve("a.sql"), "select 1;\nselect 2;\n");
		Files.createDirectory(repo.resolve("sub"));
		Files.writeString(repo.resolve("sub/b.SQL"), "select 3\nfrom dual");
		Files.writeString(repo.resolve("notes.txt"), "nada\n");
		Files.writeString(repo.resolve("gone.sql"), "select 4;\n");
		git("add", "a.sql", "sub/b.SQL", "notes.txt", "gone.sql");
		Files.delete(repo.resolve("gone.sql"));
		App.path = repo.toString();

		App.main(new String[0]);

		assertEquals("select 1;\nselect 2;\n;\n\nselect 3\nfrom dual\n;\n\n",
				Files.readString(new File(App.path, "temp/sqltemp.sql").toPath()));
	}
}

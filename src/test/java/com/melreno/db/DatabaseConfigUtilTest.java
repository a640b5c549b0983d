/*
 * Checks that DatabaseConfigUtil, run as a command, writes the ORMLite config the app ships. It
 * builds a temporary tree with res/raw and copies of the Card and Statistic sources, runs the tool
 * in a child JVM with that tree as its working directory, and compares the output line by line.
 */
package com.melreno.db;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class DatabaseConfigUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the command where it finds res/raw, as a user would, and compares with the shipped config. */
    @Test
    public void writesTheConfigThatTheAppLoads() throws Exception {
        File dir = tmp.getRoot();
        File raw = new File(dir, "res/raw");
        File src = new File(dir, "java/com/melreno/db");
        raw.mkdirs();
        src.mkdirs();
        for (String name : new String[] { "Card.java", "Statistic.java" }) {
            Files.copy(new File("src/main/java/com/melreno/db", name).toPath(), new File(src, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // A child process is needed because a JVM cannot change its own working directory.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), DatabaseConfigUtil.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "run.log")).start();
        assertEquals(0, process.waitFor());
        assertEquals(withoutDate(new File("src/main/res/raw/ormlite_config.txt")),
                withoutDate(new File(raw, "ormlite_config.txt")));
    }

    private static List<String> withoutDate(File file) throws Exception {
        List<String> lines = Files.readAllLines(file.toPath());
        // The generation timestamp differs on each run, so both sides leave it out.
        lines.removeIf(line -> line.startsWith("# generated on"));
        return lines;
    }
}

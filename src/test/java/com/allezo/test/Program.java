package com.allezo.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main class in a new JVM, as the README starts it, and keeps its exit code
 * and output.
 */
public class Program {
  public final int exitCode;
  public final String out;
  public final String err;

  private Program(int exitCode, String out, String err) {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  /** Runs mainClass with args; options are JVM options such as -Dname=value. */
  public static Program run(String[] options, String mainClass, String... args) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
    command.addAll(Arrays.asList(options));
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add(mainClass);
    command.addAll(Arrays.asList(args));
    File errFile = File.createTempFile("err", ".txt");
    Process p = new ProcessBuilder(command).redirectError(errFile).start();
    p.getOutputStream().close();
    String out = read(p.getInputStream());
    int code = p.waitFor();
    String err = new String(Files.readAllBytes(errFile.toPath()), "UTF-8");
    errFile.delete();
    return new Program(code, out, err);
  }

  public static Program run(String mainClass, String... args) throws Exception {
    return run(new String[0], mainClass, args);
  }

  /** Writes text to a new temporary file and returns its path. */
  public static String file(String suffix, String text) throws Exception {
    File f = File.createTempFile("test", suffix);
    f.deleteOnExit();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f.getPath();
  }

  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) != -1; )
      bytes.write(b, 0, n);
    return bytes.toString("UTF-8");
  }
}

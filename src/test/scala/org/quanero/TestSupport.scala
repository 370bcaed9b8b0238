package org.quanero

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files

import org.apache.spark.SparkContext

/**
 * Shared by the tests: small input files, a program's printed lines, and the one SparkContext
 * that Spark 1.6 allows per JVM.
 */
object TestSupport {
  val transactions = Seq("a b c", "a b", "a c", "b c d", "a b c d", "b d")

  def tempDir(): File = Files.createTempDirectory("quanero").toFile

  def textFile(lines: Seq[String]): String = {
    val f = File.createTempFile("quanero", ".txt")
    Files.write(f.toPath, lines.mkString("\n").getBytes("UTF-8"))
    f.getPath
  }

  /** Runs a program's main as spark-submit would, returns what it printed, and stops its context. */
  def runMain(main: Array[String] => Unit, args: String*): Seq[String] = {
    val out = new ByteArrayOutputStream()
    try Console.withOut(new PrintStream(out, true))(main(args.toArray))
    finally SparkContext.getOrCreate().stop()
    out.toString("UTF-8").split("\n").toSeq
  }

  /** Items of a printed itemset such as "d,b,c", as a set. */
  def items(text: String): Set[String] = text.split(",").toSet
}

/*
 * Smoke-tests the experiment programs through main: one data row per sharding factor, the Spark
 * cartesian distance, and the argument echo.
 */
package org.quanero.tests

import org.junit.Assert._
import org.junit.Test
import org.quanero.TestSupport._

class ExperimentProgramsTest {
  def rows(lines: Seq[String]): Seq[(Int, Int)] =
    // Data rows have three tab-separated fields; the header row starting with DataSize is skipped.
    lines.map(_.split("\t")).filter(r => r.length == 3 && r(0) != "DataSize").map(r => (r(0).toInt, r(2).toInt))

  @Test def horizontalScalabilityRunsOneRowPerShardingFactor(): Unit = {
    val lines = runMain(HorizontalScalabilityExperiments.main, "2", "30", "1", "2", "3")
    assertEquals(Seq((30, 2), (30, 3)), rows(lines))
  }

  @Test def shardingFactorRunsOneRowPerFactorThenSparkCartesian(): Unit = {
    // the defaults pair each row's run count with a sharding factor
    assertEquals(ShardingFactorExperiments.sharding_per.length, ShardingFactorExperiments.iterations_per.length)
    // The setters chain, and each row is expected to begin with the initial value 10 and end with
    // its sharding factor.
    ShardingFactorExperiments.setInitValue(10).setShardingFactor(Array(2, 3)).setIterationsPer(Array(1, 1))
    val lines = runMain(ShardingFactorExperiments.main)
    assertEquals(Seq((10, 2), (10, 3)), rows(lines))
    // Skips everything up to the Spark Cartesian heading, then that heading and the line after it.
    val cartesian = lines.dropWhile(_ != "Spark Cartesian").drop(2)
    assertEquals(Seq("10"), cartesian.map(_.split("\t")(0)))
  }

  @Test def sparkCartesianDistanceIsSquaredEuclidean(): Unit = {
    assertEquals(25.0, TestSparkCartesian.vectorDistance(Vector(1, 2), Vector(4, 6)).toString.toDouble, 0)
    // Vectors of different lengths give -1; equal lengths give the sum of squared differences, 3²
    // + 4² = 25.
    assertEquals(-1.0, TestSparkCartesian.vectorDistance(Vector(1, 2), Vector(4)).toString.toDouble, 0)
  }

  @Test def mainTestEchoesArguments(): Unit = {
    val out = new java.io.ByteArrayOutputStream()
    Console.withOut(new java.io.PrintStream(out, true))(MainTest.main(Array("x", "y")))
    assertEquals(Seq("ARGS", "x", "y", "ARGS LEN: 2", "ARGS"), out.toString.split("\n").toSeq)
  }
}

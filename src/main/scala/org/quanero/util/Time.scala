package org.quanero.util

object Time {
  /**
    * Times the execution of the call by name function given as a parameter and
    * prints execution time.
    */
  def printtime[A](f: => A): A = {
    val s = System.nanoTime
    val ret = f
    print((System.nanoTime - s) / 1e6 + "ms")
    ret
  }

  def printtime[A](f: => A, loops : Int): A = {
    val b = System.nanoTime
    val ret = f
    // f runs loops + 1 times and only the untimed first result is returned; loops below 1 makes
    // reduce throw.
    val timed = (1 to loops).map((x) => gettime(f)).reduce(_+_) / loops
    print(timed + "ms")
    ret
  }

  def gettime[A](f: => A): Double = {
    val s = System.nanoTime
    val ret = f
    (System.nanoTime - s) / 1e6
  }

  def gettime[A](f: => A, loops : Int): Double = {
    (1 to loops).map((x) => gettime(f)).reduce(_+_) / loops
  }
}

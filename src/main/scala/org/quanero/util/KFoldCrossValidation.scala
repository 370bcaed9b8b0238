package org.quanero.util

import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

/**
  * Provides a simple method to perform K-Fold cross validation
  * on a dataset given a function mapping one dataset to a
  * scalar.
  *
  */
object KFoldCrossValidation {

  /**
    *
    * @param k Number of folds
    * @param data Dataset as an RDD
    * @param f Function mapping a partition and training dataset to a scalar
    * @return the results of f for each fold
    */
  def kFoldValidation[A : ClassTag, B : ClassTag](k: Int, data: RDD[A], f: (RDD[A], RDD[A]) => B): Array[B] = {

    //Creates an array of doubles of length k whose entries are 1.0/k
    val foldPercentages: Array[Double] = (0 until k).map(a=>1.0/k).toArray

    //Use Spark's randomSplit() method to divide the data set approximately equally
    val partitions: Array[RDD[A]] = data.randomSplit(foldPercentages)

    //For each subset, run the test function on it as the testing set
    //and the remaining ones as the training set, return the results as elements of
    //an array
    (0 to k - 1).toArray.map{
      // Each fold gets a fresh buffer, so partitions stays intact and fold i trains on the union
      // of the other k-1 splits. With k = 1 the buffer is empty after removal and reduce throws.
      // Fold sizes are only approximately equal because randomSplit samples.
      i =>

        //Converts partitions temporarily as a buffer so that we can use the remove() method
        val partitionBuffer = partitions.toBuffer

        //Remove a single element for testing
        val testing = partitionBuffer.remove(i)

        //Recombine the remaining data for training
        val training = partitionBuffer.reduce((x1,x2)=>x1 ++ x2)

        //Computes the function on the testing and training sets
        f(testing, training)

    }
  }

}

package org.quanero.fpm
import org.apache.spark.Logging
import scala.reflect.ClassTag

class ContrastItem[Item: ClassTag] (var item: Itemset[Item], var class11:ContrastSet, var class22: ContrastSet ) extends Logging with Serializable {
  /**
   * Slots follow argument order, unless the literal names "class1" and "class2" show the two sets
   * swapped.
   */
  var class1: ContrastSet = if (class11.class_name == "class2" || class22.class_name == "class1") class22 else class11
  var class2: ContrastSet = if (class11.class_name == "class2" || class22.class_name == "class1") class11 else class22
  def this() = this(null, new ContrastSet(), new ContrastSet())
  override def toString(): String = {
    if (class1.class_name == "class2")
      return item + ", " + class2 + ", " + class1
    else
      return item + ", " + class1 + ", " + class2
  }
}

package org.quanero.fpm
import org.apache.spark.Logging
import scala.reflect.ClassTag

class ContrastItem[Item: ClassTag] (var item: Itemset[Item], var class11:ContrastSet, var class22: ContrastSet ) extends Logging with Serializable {
  /**
   * Slots are picked by the literal names "class1" and "class2", not argument order, since
   * groupByKey gives no fixed order.
   */
  var class1: ContrastSet = if (class11.class_name == "class1") class11 else class22
  var class2: ContrastSet = if (class11.class_name == "class2") class11 else class22
  def this() = this(null, new ContrastSet(), new ContrastSet())
  override def toString(): String = {
    if (class1.class_name == "class2")
      return item + ", " + class2 + ", " + class1
    else
      return item + ", " + class1 + ", " + class2
  }
}

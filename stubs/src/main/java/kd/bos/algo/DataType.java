// Stand-in for the host platform: column types of a DataSet.
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, BigDecimalType, StringType, BooleanType, DateType
}

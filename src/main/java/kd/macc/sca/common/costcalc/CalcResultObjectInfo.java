package kd.macc.sca.common.costcalc;

/**
 * The calculation result of one cost object in a group of jointly calculated cost objects. The
 * cost confirmation only reads the keys of the maps that hold it.
 */
public class CalcResultObjectInfo {
}

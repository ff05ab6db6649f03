/*
 * Holds a coverage's spatial reference string and its per-axis elements, each with a name, unit,
 * model and cell bounds kept as strings, a hidden flag, an int type and an offset vector. Callers
 * fill the array with setDimArray, then fetch one axis by name through getDimensionObj.
 */
package oracle.spatial.wcs.process.getCoverage;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.util.Util;

public class Dim {
    private String SRS;
    private DimElement[] dimArray;

    public void setSRS(String SRS) {
        this.SRS = SRS;
    }

    public String getSRS() {
        return SRS;
    }


    public void setDimArray(DimElement[] dimArray) {
        this.dimArray = dimArray;
    }

    public DimElement[] getDimArray() {
        return dimArray;
    }


    /**
     * Bounds are stored as strings and never parsed here; only name, uom and type are fixed once
     * the element is built.
     */
    public static class DimElement {
        public final String name;
        public final String uom;
        public String modelMin;
        public String modelMax;
        public String cellMin;
        public String cellMax;
        public boolean isHiden;
        public final int type;

        public String offsetVector;

        public DimElement(int type, String name, String uom, String modelMin, String modelMax, String cellMin, String cellMax, String offsetVector) {
            this.type = type;
            this.name = name;
            this.uom = uom;
            this.modelMin = modelMin;
            this.modelMax = modelMax;
            this.cellMin = cellMin;
            this.cellMax = cellMax;
            this.offsetVector = offsetVector;
        }

        /**
         * Equality and hash use the name alone, so two elements with the same name but different
         * bounds are equal, and a hash set keeps only one of them.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DimElement))
                return false;
            return name.equals(((DimElement) obj).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            // For name x, hidden false, uom m, model 0..10 and cells 0..99 this gives
            // x:false:mmodel[0 10]cell[0 99], since nothing separates the unit from model.
            return name + ":" + isHiden + ":" + uom + "model[" + modelMin + " " + modelMax + "]" + "cell[" + cellMin + " " + cellMax + "]";
        }
    }

    /**
     * Scans the array in order and returns the first element whose name matches exactly, case
     * included; a null array, an empty name or no match ends in IllegalArgumentException.
     */
    public DimElement getDimensionObj(String dimensionName) throws OWSException {
        if (dimArray == null || Util.isEmpty(dimensionName))
            throw new IllegalArgumentException();
        for (DimElement element : dimArray) {
            if (element.name.equals(dimensionName))
                return element;
        }
        throw new IllegalArgumentException("dimension:" + dimensionName + " not found.");
    }

}

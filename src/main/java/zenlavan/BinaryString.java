package zenlavan;

/**
 * One record of the risk server's binary answer: the asset type and a table of floats, one row
 * per schema attribute and one column per risk measure.
 */
public class BinaryString {

	private final String assetType_;
	private final float[][] values_;
	private final int riskMeasureLength_;

	/**
	 * One row per attribute, each with riskMeasureLength columns; a negative size throws
	 * NegativeArraySizeException.
	 */
	public BinaryString(String assetType, int numRiskMeasureType, int riskMeasureLength) {
		assetType_ = assetType;
		riskMeasureLength_ = riskMeasureLength;
		values_ = new float[numRiskMeasureType][riskMeasureLength];
	}

	/**
	 * Unchecked: an index outside the table throws, while getValue returns NaN.
	 */
	public void setValue(int row, int col, float value) {
		values_[row][col] = value;
	}

	/**
	 * NaN outside the table, since a schema may name more attributes than a record carries.
	 */
	public float getValue(int row, int col) {
		if (row < 0 || row >= values_.length || col < 0 || col >= riskMeasureLength_) {
			return Float.NaN;
		}
		return values_[row][col];
	}

	public String getAssetType() {
		return assetType_;
	}

	public int getRiskMeasureLength() {
		return riskMeasureLength_;
	}
}

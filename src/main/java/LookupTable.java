/**
 * A single constant table of nine ints, each from 0 to 4.
 */
interface LookupTable {
	public static final int sequence[] = {
		0,2,3,4,1,2,1,3,1
	};
}

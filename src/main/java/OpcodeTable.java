/**
 * Pairs of {kind, update priority}. Below 200 an actor moves and resolves overlaps, below 10000
 * it moves, at 10000 it only ticks; kinds not listed get 50.
 */
interface OpcodeTable {
	int[] opcodes = {
		2, 1000, 3, 10000, 5, 10000,
	};
}

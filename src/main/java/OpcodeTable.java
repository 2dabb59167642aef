/**
 * Pairs of {kind, update priority}. Below 200 an actor moves and resolves overlaps, below 10000
 * it moves, at 10000 it only ticks; kinds not listed get 50. Actors update in ascending priority,
 * so the kind-3 zones (ladders, slides) tell the player of its contact before the player's update
 * reads it, and the platforms move after the actors on them.
 */
interface OpcodeTable {
	/**
	 * Flat pairs: each even index holds a kind and the next holds its priority.
	 */
	int[] priorities = {
		2, 1000, 3, 10, 5, 10000,
	};
}

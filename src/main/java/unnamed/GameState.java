/*
 * A snapshot of a BitmaskSolver search state: five rows, each with paired cells and links, per-row
 * heads and tails, and a phase and a turn. The copy constructor allocates new arrays and copies
 * every value, so a copy can change without touching its source. sameAs compares all of these
 * values one by one but ignores the owner solver.
 */
package unnamed;

class GameState {

	private final BitmaskSolver owner;
	int[][] cells; 
	int[] heads; 
	int[] tails; 
	int [][] links; 
	int phase; 
	int turn; 

	GameState(BitmaskSolver solver) {
		this.owner = solver;
		cells = new int[5][2];
		heads = new int[5];
		tails = new int[5];		
		links = new int[5][2];		
		for (int i=0; i<5; ++i) {
			heads[i] = 0;
			tails[i] = 0;
			for (int j=0; j<2; ++j) {
				cells[i][j] = 0;
				links[i][j] = 0;
			}			
		}
		phase = 0;
		turn = 0;
	}

	GameState(BitmaskSolver solver, GameState other) {
		this.owner = solver;
		cells = new int[5][2];
		heads = new int[5];
		tails = new int[5];		
		links = new int[5][2];
		for (int i=0; i<5; ++i) {
			heads[i] = other.heads[i];
			tails[i] = other.tails[i];
			for (int j=0; j<2; ++j) {
				cells[i][j] = other.cells[i][j];
				links[i][j] = other.links[i][j];
			}			
		}
		phase = other.phase;
		turn = other.turn;
	}

	public boolean sameAs(GameState other) {
		for (int i = 0; i < 5; i++) {
			if (heads[i] != other.heads[i]) return false;
			if (tails[i] != other.tails[i]) return false;
			for (int j = 0; j < 2; j++) {
				if (cells[i][j] != other.cells[i][j]) return false;
				if (links[i][j] != other.links[i][j]) return false;
			}
		}
		if (phase != other.phase) return false;
		if (turn != other.turn) return false;
		return true;
	}

}

/*
 * Turn status, tiles and neighbor hp indices for one unit.
 */
package unnamed;

public final class Unit {
	public byte[] positions;
	public byte[] neighbors;
	public byte status;

	public Unit() {
	}
}

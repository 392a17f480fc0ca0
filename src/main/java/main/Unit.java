/*
 * Per-group data: adjacency arrays read by planMove and a turn state from 0 to 3.
 */
package main;

public final class Unit {
  protected byte[] neighbors;
  protected byte[] adjacentIds;
  protected byte state;
}

/*
 * Stateless Zombie effect: only its class and title tell it apart.
 */
package ly.appt.monsterfy;

import ly.appt.model.Effect;

public class ZombieEffect implements Effect {
  private static final long serialVersionUID = 1L;

  @Override
  public String getTitle() {
    return "Zombie";
  }
}

package ly.appt.monsterfy;

import ly.appt.model.Effect;

/**
 * Not a face effect: picking it opens the developer's store page (EffectsFragment.onEffectClick).
 */
public class MoreEffect implements Effect {
  private static final long serialVersionUID = 1L;

  @Override
  public String getTitle() {
    return "More";
  }
}

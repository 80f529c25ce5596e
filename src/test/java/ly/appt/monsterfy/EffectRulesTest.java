/*
 * Checks the two effect factories, which build effects from the class names in R.array.effects,
 * and how MonsterfyEffectFile is written, read and recovered. Tests replace the context held in
 * the static ApptlyApplication.sContext, by reflection, with one whose Resources return a chosen
 * name list; tearDown puts the real application back so later tests see the real list. The effect
 * inside an EffectFile is also read by reflection, from its effect field.
 */
package ly.appt.monsterfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.appt.ApptlyApplication;
import ly.appt.blazar.EffectFile;
import ly.appt.model.AppEffectFactory;
import ly.appt.model.Effect;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The effect factories and the app's effect file. */
@RunWith(RobolectricTestRunner.class)
public class EffectRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        setAppContext(app);
    }

    private static void setAppContext(Context context) throws Exception {
        // The field is static, so set is given null as the instance, and every reader of sContext
        // sees the new context.
        Field field = ApptlyApplication.class.getDeclaredField("sContext");
        field.setAccessible(true);
        field.set(null, context);
    }

    /** Makes R.array.effects (as the factories read it) name these classes. */
    private void listEffects(final String... classNames) throws Exception {
        Resources real = app.getResources();
        // A Resources on the real assets, display metrics and configuration whose getStringArray
        // answers any id with the given names.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return classNames;
            }
        };
        // The wrapper hands everything but getResources on to the application.
        setAppContext(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    private static Effect effectOf(EffectFile file) throws Exception {
        Field field = EffectFile.class.getDeclaredField("effect");
        field.setAccessible(true);
        return (Effect) field.get(file);
    }

    private static List<String> titles(Effect[] effects) {
        List<String> titles = new ArrayList<>();
        for (Effect effect : effects) {
            titles.add(effect.getTitle());
        }
        return titles;
    }

    @Test
    public void factoriesBuildTheListedEffectsInOrderSkippingUnknownOrUnfitNames() throws Exception {
        List<String> listed = Arrays.asList("Ghost", "Zombie", "Vampire", "More");
        // With the real list both factories give Ghost, Zombie, Vampire and More, in that order.
        assertEquals(listed, titles(AppEffectFactory.getEffects()));
        assertEquals(listed, titles(MonsterfyEffectFactory.getEffects()));

        // Four names: two effects, a class that does not exist and a class that is no effect; only
        // the two effects are built, in listed order.
        listEffects(VampireEffect.class.getName(), "ly.appt.monsterfy.NoSuchEffect", "java.lang.String",
                GhostEffect.class.getName());
        assertEquals(Arrays.asList("Vampire", "Ghost"), titles(AppEffectFactory.getEffects()));
        assertEquals(Arrays.asList("Vampire", "Ghost"), titles(MonsterfyEffectFactory.getEffects()));
    }

    @Test
    public void effectFileReadsBackWhatItWrote() throws Exception {
        String path = folder.getRoot() + "/effect";
        new MonsterfyEffectFile(new ZombieEffect(), 3).writeFile(path);
        // The second write replaces the first at the same path, so the read gives Vampire with 7,
        // not Zombie with 3.
        new MonsterfyEffectFile(new VampireEffect(), 7).writeFile(path);

        MonsterfyEffectFile read = MonsterfyEffectFile.read(path);
        assertTrue(effectOf(read) instanceof VampireEffect);
        assertEquals(7, read.monster_effect);
    }

    @Test
    public void missingOrUnreadableEffectFileIsRewrittenWithTheFirstEffectAnd400() throws Exception {
        listEffects(ZombieEffect.class.getName(), GhostEffect.class.getName());
        File missing = new File(folder.getRoot(), "missing");
        File unreadable = folder.newFile("unreadable");
        Files.write(unreadable.toPath(), "not an effect".getBytes(StandardCharsets.UTF_8));

        // A missing file and a file holding text that is no effect are handled the same way.
        for (File file : new File[] {missing, unreadable}) {
            MonsterfyEffectFile read = MonsterfyEffectFile.read(file.getPath());
            assertTrue(effectOf(read) instanceof ZombieEffect);
            // The fallback is the first listed effect, Zombie, with monster_effect 400.
            assertEquals(400, read.monster_effect);

            // The real list starts with Ghost, so reading Zombie and 400 again shows the fallback
            // was written to the file, not only returned.
            setAppContext(app);
            MonsterfyEffectFile reread = MonsterfyEffectFile.read(file.getPath());
            assertTrue(file.getName(), effectOf(reread) instanceof ZombieEffect);
            assertEquals(400, reread.monster_effect);
            // Restores the two-name list for the next file of the loop.
            listEffects(ZombieEffect.class.getName(), GhostEffect.class.getName());
        }
    }
}

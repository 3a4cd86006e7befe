/*
 * Plays one music track and one sound effect through MMAPI Players held in static fields, each
 * with its own volume. playMusic and playEffect both go through createPlayer. If the path is
 * unchanged it rewinds and restarts the current player; otherwise it closes that player and builds
 * a new one from ResourceLoader.openResource. The volume setters change the live player's level,
 * stop the player at zero, and rebuild a looping effect once its volume is positive again. stopAll
 * also forgets both paths, so the next play loads afresh.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

    // 停止并释放所有播放器，并清空路径缓存
    public static void stopAll() {
        stopMusic();
        stopEffect();
        effectPath = null;
        musicPath = null;
    }

    // 安全关闭播放器实例（stop/deallocate/close）
    public static void closePlayer(Player player) {
        // Each step has its own try, so a failure in stop does not prevent deallocate and close.
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.deallocate();
            } catch (Exception ignored) {
            }
            try {
                player.close();
            } catch (Exception ignored) {
            }
        }
    }

    // 播放音效
    public static void playEffect(String path, int loopCount) {
        // playEffect always passes force true, so the busy check never applies to effects.
        // effectPath is stored even when nothing played, which setEffectVolume relies on.
        effectPlayer = createPlayer(effectPlayer, path, loopCount, true, effectVolume, effectPath);
        effectPath = path;
        effectLoops = loopCount;
    }

    // 播放音乐
    public static void playMusic(String path, int loopCount, boolean force) {
        // A null result means a player is already running and force was false, so the current
        // music player and path are kept.
        Player p = createPlayer(musicPlayer, path, loopCount, force, musicVolume, musicPath);
        if (p != null) {
            musicPlayer = p;
            musicPath = path;
            musicLoops = loopCount;
        }
    }

    // 加载音频资源并创建可用的播放器实例
    private static Player createPlayer(Player existing, String path, int loopCount, boolean force, int volume, String lastPath) {
        // Without force, nothing new starts while either player is in the STARTED state.
        if (!force) {
            if ((musicPlayer != null && musicPlayer.getState() == Player.STARTED)
                    || (effectPlayer != null && effectPlayer.getState() == Player.STARTED)) {
                return null;
            }
        }

        // Reuse is possible only for an existing player on the same path.
        boolean isFirstLoad = existing == null || lastPath == null || !path.equals(lastPath);
        // At a volume of 0 or less, the old player is returned untouched and nothing plays.
        if (volume <= 0) {
            return existing;
        }

        String mimeType;
        // The MIME type follows the file extension; any other extension is treated as MIDI.
        if (path.endsWith(".wav")) {
            mimeType = "audio/x-wav";
        } else if (path.endsWith(".mp3")) {
            mimeType = "audio/mpeg";
        } else if (path.endsWith(".amr")) {
            mimeType = "audio/amr";
        } else {
            mimeType = "audio/midi";
        }

        if (!isFirstLoad) {
            try {
                existing.stop();
            } catch (Exception ignored) {
            }
            try {
                existing.setMediaTime(0L);
            } catch (Exception ignored) {
            }
            // If the restart throws, control falls through to building a new player.
            try {
                existing.start();
                return existing;
            } catch (Exception ignored) {
            }
        }

        closePlayer(existing);
        InputStream is = null;
        try {
            is = ResourceLoader.openResource(path);
            if (is == null) {
                return existing;
            }

            existing = Manager.createPlayer(is, mimeType);
            // the stream is the player's from here
            is = null;
            existing.realize();
            existing.prefetch();
            VolumeControl vc = (VolumeControl) existing.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }

            // With a loop count of 0, the player is realized and prefetched but not started; -1
            // loops indefinitely under the MMAPI Player contract.
            if (loopCount != 0) {
                existing.setLoopCount(loopCount);
                existing.start();
            }
        } catch (Exception ignored) {
            // The stream is still held here only when Manager.createPlayer itself failed. A later
            // failure keeps the partly set-up player as the return value.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception closeError) {
                }
            }
        }

        return existing;
    }

    // 停止音乐播放
    public static void stopMusic() {
        closePlayer(musicPlayer);
        musicPlayer = null;
    }

    // 停止音效播放
    public static void stopEffect() {
        closePlayer(effectPlayer);
        effectPlayer = null;
    }

    // 设置音乐音量（<=0 自动停止播放）
    public static void setMusicVolume(byte volume) {
        // An equal value changes nothing, so no stop or restart happens.
        if (musicVolume == volume) {
            return;
        }
        musicVolume = volume;
        // Stopping discards musicPlayer, and raising the volume later does not restart music,
        // unlike effects.
        if (volume <= 0) {
            stopMusic();
            return;
        }

        if (musicPlayer != null) {
            try {
                VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            } catch (Exception ignored) {
            }
        }
    }

    // 设置音效音量（<=0 自动停止；无有效播放器且循环模式下尝试创建）
    public static void setEffectVolume(byte volume) {
        if (effectVolume == volume) {
            return;
        }
        effectVolume = volume;
        if (volume <= 0) {
            stopEffect();
            return;
        }

        if (effectPlayer != null) {
            try {
                VolumeControl vc = (VolumeControl) effectPlayer.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            } catch (Exception ignored) {
            }
            return;
        }

        // A looping effect (-1) stopped by a zero volume is rebuilt here. Example:
        // setEffectVolume(0) followed by setEffectVolume(20) restarts the effect at level 20.
        if (effectLoops == -1 && effectPath != null) {
            stopEffect();
            playEffect(effectPath, effectLoops);
        }
    }

    public static byte getMusicVolume() {
        return musicVolume;
    }

    public static byte getEffectVolume() {
        return effectVolume;
    }

    private static Player musicPlayer;
    private static String musicPath;
    private static int musicLoops;
    private static Player effectPlayer;
    private static String effectPath;
    private static int effectLoops;
    public static byte initialMusicVolume = 33;
    public static byte initialEffectVolume;
    private static byte musicVolume;
    private static byte effectVolume;
    static {
        // initialEffectVolume ends at 0 after the second assignment, so effects start silent while
        // music starts at 33.
        initialEffectVolume = 33;
        initialEffectVolume = 0;
        musicVolume = initialMusicVolume;
        effectVolume = initialEffectVolume;
    }
}

/*
 * Keeps a sound on/off flag in a small record store and plays MIDI resources only when that flag
 * is on. The static flag helpers open the "Settings" store, read or write one single-byte record,
 * and close it again on every call, so no store handle stays open between calls. Each instance
 * holds at most one Player: starting a new tune closes the old one. The listener callback closes a
 * player at end of media and clears the field once that player reports CLOSED.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MusicPlayer implements PlayerListener
{
    /**
     * Byte 0 ('T') means on and byte 1 ('F') means off; a flag is stored as a one-byte slice of
     * this array.
     */
    private static final byte[] flagRecord =
                                new byte[] {'T', 'F'};

    private static RecordStore settingsStore = null;

    /** 当前播放音乐的<code>Player</code>引用, 如果Player为空, 
        那么表示当前没有正在播放的音乐 */
    private Player player;

    private static void openSettings() throws RecordStoreException
    {
        if(settingsStore == null)
        {
            settingsStore = RecordStore.openRecordStore("Settings", true);
        }
        // A new store gets two 'T' records, so RMS record ids 1 and 2 exist and both flags start
        // true; sound is therefore on by default.
        if(settingsStore.getNumRecords() == 0)
        {
            settingsStore.addRecord(flagRecord, 0, 1);
            settingsStore.addRecord(flagRecord, 0, 1);
        }
    }

    private static void closeSettings() throws RecordStoreException
    {
        if(settingsStore != null)
        {
            settingsStore.closeRecordStore();
            settingsStore = null;
        }
    }

    public static final boolean isSoundOn()
    {
        try
        {
            // Record id 2 is the second record added by openSettings; any store error reads as
            // sound off.
            return readFlag(2);
        }
        catch(final RecordStoreException e)
        {
            return false;
        }
    }

    public static final void setSoundOn(boolean on)
    {
        try
        {
            writeFlag(2, on);
        }
        catch(final RecordStoreException e)
        {
            // A failed write is dropped silently, and the stored flag is unchanged.
            return;
        }
    }

    private static void writeFlag(int flagRecordIndex, boolean flag) throws RecordStoreException
    {
        openSettings();
        // Offset 0 copies 'T' and offset 1 copies 'F'; e.g. setSoundOn(false) writes the single
        // byte 'F' into record 2.
        settingsStore.setRecord(flagRecordIndex, flagRecord, flag ? 0 : 1, 1);
        closeSettings();
    }

    private static boolean readFlag(int flagRecordIndex) throws RecordStoreException
    {
        boolean flag = false;
        openSettings();
        byte[] data;
        if( (data = settingsStore.getRecord(flagRecordIndex)) != null &&
           data.length == 1)
        {
            // Only a one-byte record holding 'T' counts as true; anything else reads as false.
            flag = data[0] == flagRecord[0];
        }
        closeSettings();
        return flag;
    }

    private static final byte[] titleMusicData = new byte[]
        {
        2, 74, 58, -128, 64, 0, -13,
        72, 34, -61, 76, 53, 2, -84, 34, -64, 0
        };

    private static final byte[] endMusicData = new byte[]
        {
        2, 74, 58, 64, 4, 0, 41, 28, -126,
        53, 39, 83, 21,
        73, 26, -109, -87, -118, -88, -115,
        72, 81, 37, -94, 86, 36, -30, 70, 36, -38, -125, 9,
        0};

    private static final byte[] longMusicData = new byte[]
        {
        2, 74, 58, -128, 64, 4, 17, -24, 44, -45, 16, 44, -62, 108, 44, -61,
        12, 52, -62, -52, 42, -46, -48, 42, -62, 108, 34, -46, 112, 42, -62,
        12, 44, -45, 16, 44, -62, 108, 44, -61, 12, 52, -62, -52, 42, -61, 76,
        48, -61, -116, 52, -125, 76, 0};

    public final void playTitleMusic()
    {
        this.playMidi("115.mid");
    }

    public final void playEndMusic()
    {
        this.playMidi("339.mid");
    }

    /** 关闭当前播放的音乐(如果有的话) */
    private void closePlayer()
    {
        if(player != null)
        {
            player.close();
            player = null;
        }
    }

    /** 播放指定资源中的midi音乐 */
    private void playMidi(String resourceName)
    {
        if(!isSoundOn())
        {
            return;
        }
        try
        {
            final InputStream is = getClass().getResourceAsStream(resourceName);
            // The previous player is closed before the new one is created, so only one tune plays
            // at a time.
            closePlayer();
            player = Manager.createPlayer(is, "audio/midi");
            // Registering this listener lets playerUpdate close the player at end of media and
            // clear the field afterwards.
            player.addPlayerListener(this);
            player.realize();
            player.start();
            is.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // After a failure no player is kept, so the next call starts from an empty field.
            closePlayer();
        }
        catch(MediaException e)
        {
            e.printStackTrace();
            closePlayer();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Events are compared by reference with the PlayerListener constants. Closing at the end
        // raises CLOSED, which clears the field unless a newer player has taken it.
        if(event == PlayerListener.END_OF_MEDIA)
        {
            player.close();
        }
        else if(event == PlayerListener.CLOSED && this.player == player)
        {
            this.player = null;
        }
    }
}

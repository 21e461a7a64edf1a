import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class BattleScreen extends GameScreen
{
	public Controller[] actors;
	public byte[] actorStates;

	public static boolean hasTarget;

	// Reads the event records of the given event out of its event file and builds one Controller per record.
	private void parseEvents(short main, byte sub)
	{
		loadEventData(main, sub);

		// Records are read back to back from the loaded buffer: short type, short index, boolean
		// flag, then type-specific arguments.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(actorStates));
		Vector vec = new Vector();
		int next = 0;

		try
		{	
			while(next < actorStates.length)
			{	
				Controller a = new Controller();

				a.type = dis.readShort();
				a.index = dis.readShort();
				a.flag = dis.readBoolean();

				// Types with a zero count leave args null, so every case below must belong to a
				// type whose count covers its highest index.
				if(GameData.eventArgCounts[a.type] > 0)
					a.args = new int[GameData.eventArgCounts[a.type]];


				// A type without a case, such as 20, reads no arguments; its eventSizes entry must
				// then be 5 or the stream falls out of step with the cursor.
				switch(a.type)
				{
					case 0:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readByte();
						a.args[3] = dis.readByte();
						a.args[4] = dis.readByte();
						a.args[5] = dis.readShort();
						a.args[6] = dis.readByte();
						a.args[7] = dis.readByte();
						a.args[8] = dis.readByte();
					break;
					case 1:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readByte();
						a.args[5] = dis.readByte();
					break;
					case 2:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readByte();
						a.args[5] = dis.readShort();
						a.args[6] = dis.readByte();
						a.args[7] = dis.readByte();
						a.args[8] = dis.readByte();
					break;
					case 3:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readByte();
					break;
					case 4:
						a.args[0] = dis.readShort(); // message group
						a.args[1] = dis.readShort(); // first message
						a.args[2] = dis.readShort(); // last message
					break;
					case 5:
						a.args[0] = dis.readShort(); // action group
					break;
					case 6:
						a.args[0] = dis.readShort(); // action group
					break;
					case 7:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readByte();
					break;
					case 8:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readByte();
					break;
					case 9:
						a.args[0] = dis.readShort(); // branch condition group
						a.args[1] = dis.readByte(); // condition number
						a.args[2] = dis.readByte(); // condition
						a.args[3] = dis.readShort(); // value
						a.args[4] = dis.readShort(); // points to
					break;
					case 10:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readByte();
					break;
					case 11:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readShort(); // time in ticks
					break;
					case 12:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readShort();
						a.args[5] = dis.readShort();
						a.args[6] = dis.readByte();
					break;
					case 13:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readByte();
					break;
					case 14:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readByte();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readShort();
					break;
					case 15:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readByte();
						a.args[4] = dis.readShort();
						a.args[5] = dis.readByte();
					break;
					case 16:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
					break;
					case 17:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readInt();
						
						a.args[3] = dis.readShort();
					break;
					case 18:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readShort();
					break;
					case 19:
						a.args[0] = dis.readShort(); // champ health percentage
						a.args[1] = dis.readInt();
					break;
					case 21:
						a.args[0] = dis.readByte(); // bol target
						a.args[1] = dis.readShort(); // mat to lock
						a.args[2] = dis.readByte(); // lock to state
						a.args[3] = dis.readShort(); // lock frame
					break;
					case 22:
						a.args[0] = dis.readByte(); // bol target
						a.args[1] = dis.readShort(); // value hp
						a.args[2] = dis.readShort(); // value other
						a.args[3] = dis.readInt();
					break;
					case 23:
						a.args[0] = dis.readByte(); // turn dir
					break;
					case 24:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readByte();
						a.args[4] = dis.readShort();
						a.args[5] = dis.readByte();
					break;
					case 25:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readByte();
					break;
					case 26:
						a.args[0] = dis.readShort(); // grid id from rpc
						a.args[1] = dis.readShort(); // offset x
						a.args[2] = dis.readByte(); // if 1 then offset into local side
					break;
					case 27:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readByte();
					break;
					case 28:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
					break;
					case 29:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
					break;
					case 30:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
					break;
					case 31:
						a.args[0] = dis.readByte(); // tp target
						a.args[1] = dis.readShort(); // frame
						a.args[2] = dis.readShort(); // offset x
						a.args[3] = dis.readShort(); // offset y
						a.args[4] = dis.readByte();
					break;
					
				}

				// The cursor advances by the table size for the type, not by the bytes actually
				// read, so eventSizes must equal 5 header bytes plus the sum of the reads in the
				// matching case, or later records are misparsed while the loop still ends on the
				// table total.
				next += GameData.eventSizes[a.type];

				vec.addElement(a);
			}

			dis.close();
			dis = null;

			actors = new Controller[vec.size()];
			for(int i = 0; i < actors.length; i++)
				actors[i] = ((Controller)vec.elementAt(i));

			vec.removeAllElements();
			vec = null;
		} catch(Exception e) {
			dis = null;
		} finally {
			// The raw buffer is dropped on both success and failure; parsing the same event again
			// needs a fresh load.
			actorStates = null;
		}
	}

	// Looks the event up in the index of the event file and reads its raw bytes.
	private void loadEventData(short main, byte sub)
	{
		// Event data lives in one resource per sub id, "/bin/event<sub>.bin", which starts with a
		// short entry count followed by 8-byte index entries for each main id.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
			new StringBuffer().append("/bin/event").append(sub).append(".bin").toString()));

		try
		{
			short length = dis.readShort();
			for(int i = 0; i < length; i++)
			{
				// Each index entry is a short id, an int byte length and an int offset; the offset
				// is counted from the end of the index entry being read, so skipping it lands on
				// the record bytes.
				if(main == (int)dis.readShort())
				{
					actorStates = new byte[dis.readInt()];
					dis.skip(dis.readInt());

					break;
				}

				// A non-matching entry has its short id consumed already, so skipping 8 passes
				// over its length and offset ints.
				dis.skip(8);
			}

			// If no entry matches, actorStates is left as it was, and any exception here is
			// swallowed, so the caller must cope with stale or absent data.
			dis.read(actorStates);
			dis.close();
			dis = null;
		} catch(Exception e) {
			dis = null;
		}
	}

	/**
	 * The static field is shared by every BattleScreen instance.
	 */
	private void setVerbose(boolean flag) {hasTarget = flag;}
}

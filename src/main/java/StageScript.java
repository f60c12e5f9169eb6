/*
 * Loads a binary script resource into per-stage tables, then turns one stage into per-role event
 * queues and drives them. loadFromResource fills spriteKinds and sequences. buildStage copies one
 * stage's sequences into the static queues, picks scene images and a role sprite sheet from group
 * 0 of that stage's spriteKinds, and records the stage number. handleEvent is then called for a
 * role to check that role's front entry against the condition for its state and pop it once the
 * condition holds. loadFromResource must run before buildStage, and buildStage before handleEvent.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class StageScript
{
	static final byte TYPE_MOVE = 1; //移动
	static final byte TYPE_ATTACK = 2; //攻击
	static final byte TYPE_WAIT = 3; //等待
	
	
	/**
	 * State values are compared with index 0 of a role's front entry, which holds the type read
	 * from the file; they are not in declaration order, since STATE_HOLD is 2 and STATE_DONE is 5.
	 */
	static final short STATE_PLAYER_WALK=0;
	static final short STATE_MOVING=1; //移动中
	static final short STATE_DONE=5;
	static final short STATE_DIALOGUE=3; //等待（需按键确认）
	static final short STATE_ATTACK=4; //攻击
	static final short STATE_HOLD=2; //保持：等待队列0或指定队列的事件
	static final short STATE_CAMERA_PAN=6;
	
	GameCanvas game;
	
	short groupCount;
	/**
	 * Indexed [stage][group][i]; outside loading, only group 0 is read, to choose images, the role
	 * sheet and getSpriteKind results.
	 */
	short[][][] spriteKinds;
	
	short sectionCount;
	String[] imagePaths;
	
	/**
	 * Like groupCount, these only hold the last counts and entry header read by loadFromResource
	 * and are overwritten for each section, role and entry.
	 */
	short roleCount;
	short entryCount;
	short entryType, entryParam, entryLength;
	/**
	 * Indexed [stage][role][entry]; each entry is {type, param, data...}, and buildStage copies
	 * from it each time a stage's queues are built.
	 */
	short[][][][] sequences;
	/**
	 * Static, so shared by every instance: one Vector of short[] entries per role, followed by an
	 * Integer holding the stage number the queues were built for.
	 */
	static Vector queues;
	short currentState;
	
	static Image placeholderImage;
	
	
	public StageScript(GameCanvas g)
	{
		// The tables stay null until loadFromResource runs; calling buildStage first throws a
		// NullPointerException at sequences.length.
		spriteKinds = null;
		imagePaths = null;
		sequences = null;
		game = g;
	}
	
	/**
	 * Reads, per stage, a group count, then each group as a length and that many shorts; then a
	 * role count, then per role an entry count, and per entry a type, a param, a data length and
	 * that many shorts.
	 */
	public void loadFromResource(String path, byte flags)
	{
		InputStream is = null;
		try
        {
            is = this.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            int i,j,k;
            // Stage count; both outer arrays are sized from it before any stage is read.
            sectionCount = dis.readShort(); //关卡数
            sequences = new short[sectionCount][][][];
            spriteKinds = new short[sectionCount][][];
            for(i=0;i<sectionCount;i++)
            {
            	groupCount = dis.readShort();
            	spriteKinds[i] = new short[groupCount][];
            	for(j=0;j<groupCount;j++)
                {
                	short temp = dis.readShort();
                	spriteKinds[i][j] = new short[temp];
                	for(k=0;k<temp;k++)
                	{
                		spriteKinds[i][j][k]=dis.readShort();
                	}
                }
            	roleCount = dis.readShort();
            	sequences[i] = new short[roleCount][][];
            	for(j=0;j<roleCount;j++)
                {
                	entryCount = dis.readShort();
                    sequences[i][j] = new short[entryCount][];
                    for(k=0;k<entryCount;k++)
                    {
                    	entryType = dis.readShort();
                    	entryParam = dis.readShort();
                    	entryLength = dis.readShort();
                    	// Two extra slots put type and param ahead of the data; for example type
                    	// 3, param 0, length 2 with data a, b becomes {3, 0, a, b}.
                    	sequences[i][j][k] = new short[entryLength+2];
                    	sequences[i][j][k][0] = entryType;
                    	sequences[i][j][k][1] = entryParam;
	                	for(short m=0;m<entryLength;m++)
	                    {
	                		sequences[i][j][k][m+2] = dis.readShort();
	                    }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any read error, including a missing resource, ends loading silently; stages read
            // before the error stay filled and later stages stay null.
            return;
        }
        finally
        {
            try
            {
                // is is null when the resource was not found; the resulting exception is swallowed
                // like any close failure.
                is.close();
            }
            catch (Exception ex)
            {
            }
        }
	}
	
	/**
	 * Returns false for an out-of-range stage, or when the queues were already built for this
	 * stage, leaving them untouched; otherwise rebuilds the queues, scene images and role sheet
	 * and returns true.
	 */
	public boolean buildStage(int stageNum)
    {
		if(stageNum>=sequences.length)
		{
			return false;
		}
		
		if(queues!=null && stageNum==((Integer)queues.lastElement()).intValue())
		{
			return false;
		}
		
		queues = null;
    	// One slot per role plus one for the stage Integer added after them.
    	queues = new Vector(sequences[stageNum].length+1);
        Vector q = null;
        
        for(int i=0;i<sequences[stageNum].length;i++)
        {
        	q = new Vector(sequences[stageNum][i].length);
        	for(int j=0;j<sequences[stageNum][i].length;j++)
            {
            	// Each entry is copied element by element, so the queued arrays are separate
            	// objects from those kept in sequences.
            	short[] inst = new short[sequences[stageNum][i][j].length];
            	for(int k=0;k<inst.length;k++)
            	{
            		inst[k] = sequences[stageNum][i][j][k];
            	}
            	q.addElement(inst);
            }
        	queues.addElement(q);
        }
        
        // Must stay last: the same-stage check above and the dialogue clearing loop in handleEvent
        // both rely on it being the final element.
        queues.addElement(new Integer(stageNum));
        
        // Group 0 of the stage's spriteKinds selects images. The image for trigger i goes in slot
        // i-1. Codes without a case leave their slot null, and failed loads are ignored.
        game.gameView.sceneImages = null;
        game.gameView.sceneImages = new Image[spriteKinds[stageNum][0].length-1];
        for(int i=0;i<spriteKinds[stageNum][0].length;i++)
        {
        	// Codes listed together share one image; codes with no case, such as 14 to 17 or 25 to
        	// 29, leave their slot null.
        	switch(spriteKinds[stageNum][0][i])
        	{
        	case 1:
        	case 2:
        	case 3:
        	case 4:
        		try
        		{
        			game.gameView.sceneImages[i-1] = Image.createImage("/npc1.png");
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 5:
        	case 6:
        		try
        		{
        			game.gameView.sceneImages[i-1] = Image.createImage("/npc2.png");
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 7:
        	case 8:
        		try
        		{
        			game.gameView.sceneImages[i-1] = Image.createImage("/npc3.png");
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 9:
        	case 10:
        		try
        		{
        			game.gameView.sceneImages[i-1] = Image.createImage("/npc4.png");
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 11:
        	case 23:
        		try
        		{
        			game.gameView.sceneImages[i-1] = Image.createImage("/npc6.png");
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 12:
        	case 24:
        		try
        		{
        			game.gameView.sceneImages[i-1] = Image.createImage("/npc5.png");
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 13:
        		try
        		{
        			game.gameView.sceneImages[i-1] = game.loadImage(null, (byte)7, true);
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 18:
        		try
        		{
        			game.gameView.sceneImages[i-1] = game.loadImage(null, (byte)6, true);
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 19:
        		try
        		{
        			game.gameView.sceneImages[i-1] = game.loadImage(null, (byte)11, true);
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 20:
        		try
        		{
        			game.gameView.sceneImages[i-1] = game.loadImage(null, (byte)9, true);
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 21:
        	case 22:
        		try
        		{
        			game.gameView.sceneImages[i-1] = Image.createImage("/npc6.png");
        		}
        		catch (Exception ex)
        		{
        		}
        		break;
        	case 30:
                try
                {
                    game.gameView.sceneImages[i-1] = game.loadImage(null, (byte)16, true);
                }
                catch (Exception ex)
                {
                }
                break;
        	case 31:
                try
                {
                    game.gameView.sceneImages[i-1] = game.loadImage(null, (byte)1, true);
                }
                catch (Exception ex)
                {
                }
                break;
        	case 32:
        	    try
                {
                    game.gameView.sceneImages[i-1] = game.loadImage(null, (byte)19, true);
                }
                catch (Exception ex)
                {
                }
                break;
        	case 33:
                try
                {
                    game.gameView.sceneImages[i-1] = game.loadImage(null, (byte)20, true);
                }
                catch (Exception ex)
                {
                }
                break;
            default:
            	break;
        	}
        }
        
        //载入人物地图图片
        int roleNum = 0;
        // The sheet index for role.bin comes from the first code in group 0 that has a case below,
        // and the loop then stops; if none matches, roleNum stays 0. For example, codes {0, 5, 16}
        // skip 0 and 5 and give 3.
        boolean T = false;
        for(int j=0;j<spriteKinds[stageNum][0].length;j++)
        {
            switch(spriteKinds[stageNum][0][j])
            {
            case 11:
        	case 21:
        	case 22:
            case 23:
                    roleNum=4;
                    T=true;
                    break;
            case 13:
            case 25:
                    roleNum=7;
                    T=true;
                    break;
            case 14:
            case 26:
                    roleNum=0;
                    T=true;
                    break;
            case 15:
            case 27:
                    roleNum=2;
                    T=true;
                    break;
            case 16:
            case 28:
                    roleNum=3;
                    T=true;
                    break;
            case 17:
            case 29:
                    roleNum=5;
                    T=true;
                    break;
            case 18:
            case 30:
                    roleNum=6;
                    T=true;
                    break;
            case 19:
            case 31:
            case 32:
            case 33:
                    roleNum=1;
                    T=true;
                    break;
            case 20:
                    roleNum=9;
                    T=true;
                    break;
            default:
            	break;
            }  
            if(T)
            {
                break;
            }
        }
        try
        {
            // A new sheet replaces the previous one before loading, and any load failure is
            // swallowed.
            game.gameView.sceneSheet = new SpriteSheet(game);
            game.gameView.sceneSheet.load(new DataInputStream(this.getClass().getResourceAsStream("/role.bin")), (byte)roleNum, true);
        }
        catch (Exception ex)
        {
        }
        
        return true;
    }
	
	
	/**
	 * Returns true only when a dialogue entry was popped by a fresh key press. peekFront runs
	 * before the switch and throws NoSuchElementException on an empty queue, so the role's queue
	 * must hold at least one entry when this is called.
	 */
	public boolean handleEvent(int type, int role, byte[] timers, byte key, int repeated)
    {
		short state = getFrontState(role);
        short[] evt = peekFront(role);
        boolean keyLocked = false;
        
        switch(state)
        {
        case STATE_PLAYER_WALK:
	        // Pops once the entry's index 6 and 7 equal playerX and playerY. It also turns music
	        // and sound on and takes facing from index 3.
	        if(
	        	(evt[6]==game.gameView.playerX && evt[7]==game.gameView.playerY)
	        	
	        	&& ((Vector)queues.elementAt(role)).size()!=0)
	        {
	        	((Vector)queues.elementAt(role)).removeElementAt(0);
	        	
	        	game.notMoving = 1;
	        	game.standing = 1;
	        	game.facing = (byte)evt[3];
	        }
        	break;
        case STATE_MOVING:
        case STATE_DONE:
            // Both -1 means a timed entry. It ends when timers[role] reaches index 7, and then
            // scriptTimers for the role is cleared.
            if(evt[8]==-1 && evt[9]==-1)
            {
                if(timers[role]>=evt[7])
                {
                    game.gameView.scriptTimers[role] = 0;
                    if(((Vector)queues.elementAt(role)).size()!=0)
                    {
                        ((Vector)queues.elementAt(role)).removeElementAt(0);
                    }
                }
                return keyLocked;
            }
            
            // Otherwise this role waits for role evt[8] to reach entry evt[9]. sceneIndex must equal
            // the stage passed to buildStage, because that role's sequence length is read from
            // there.
            if(evt[8]!=-1 && evt[9]!=-1)
            {
            	if(type==5)
            	{
		            // If evt[9] is that role's last entry, the wait ends only when its queue is
		            // empty. Otherwise it ends when its front entry's param equals evt[9] for type
		            // 5, or evt[9]+1 for other types, or when that role has run through its queue.
		            if(sequences[game.gameView.sceneIndex][evt[8]].length-1==evt[9])
		            {
		                if(((Vector)queues.elementAt(evt[8])).size()==0)
		                {
		                	if(((Vector)queues.elementAt(role)).size()!=0)
		                    {
		                		((Vector)queues.elementAt(role)).removeElementAt(0);
		                	}
		                }
		            }
		            else if((((Vector)queues.elementAt(evt[8])).size()==0 || peekFront(evt[8])[1]==evt[9]) && ((Vector)queues.elementAt(role)).size()!=0)
		            {
		                ((Vector)queues.elementAt(role)).removeElementAt(0);
		            }
            	}
            	else
            	{
            		// Example: if role 1 has six entries, its last index is 5; a wait on evt[9] =
            		// 3 with a type other than 5 pops when role 1's front param is 4 or its queue
            		// is empty, while a wait on evt[9] = 5 pops only once role 1's queue is empty.
            		if(sequences[game.gameView.sceneIndex][evt[8]].length-1==evt[9])
		            {
		                if(((Vector)queues.elementAt(evt[8])).size()==0)
		                {
		                	if(((Vector)queues.elementAt(role)).size()!=0)
		                    {
		                		((Vector)queues.elementAt(role)).removeElementAt(0);
		                	}
		                }
		            }
		            else if((((Vector)queues.elementAt(evt[8])).size()==0 || peekFront(evt[8])[1]-1==evt[9]) && ((Vector)queues.elementAt(role)).size()!=0)
		            {
		                ((Vector)queues.elementAt(role)).removeElementAt(0);
		            }
            	}
            }
        	break;
        case STATE_HOLD:
    		// If role 0's front entry is also a hold, that entry is popped from queue 0 instead of
    		// this role's entry and nothing else is checked; when role is 0 this pops its own
    		// front.
    		if(getFrontState(0)==state)
    		{
        		if(((Vector)queues.elementAt(0)).size()!=0)
        		{
        			((Vector)queues.elementAt(0)).removeElementAt(0);
        		}
        		return keyLocked;
        	}
        	// Otherwise this role waits for role evt[4] to reach entry evt[5], using the same type
        	// 5 rule as the wait above but without the last-entry case.
        	if(evt[4]!=-1 && evt[5]!=-1)
            {
            	if(type==5)
            	{
            		if((((Vector)queues.elementAt(evt[4])).size()==0 || peekFront(evt[4])[1]==evt[5]) && ((Vector)queues.elementAt(role)).size()!=0)
		            {
		                ((Vector)queues.elementAt(role)).removeElementAt(0);
		            }
            	}
            	else
            	{
		        	if((((Vector)queues.elementAt(evt[4])).size()==0 || peekFront(evt[4])[1]-1==evt[5]) && ((Vector)queues.elementAt(role)).size()!=0)
		            {
		                ((Vector)queues.elementAt(role)).removeElementAt(0);
		            }
            	}
        	}
        	break;
        case STATE_ATTACK:
            // Attack entries are popped on the first call that sees them.
            if(((Vector)queues.elementAt(role)).size()!=0)
            {
            	((Vector)queues.elementAt(role)).removeElementAt(0);
            }
        	break;
        case STATE_CAMERA_PAN:
        	// Pops once the view's scroll position equals the target held in indexes 4 and 5.
        	if(evt[4]==game.gameView.scrollX && evt[5]==game.gameView.scrollY)
        	{
	        	if(((Vector)queues.elementAt(role)).size()!=0)
		        {
	        		((Vector)queues.elementAt(role)).removeElementAt(0);
	        	}
        	}
        	break;
        case STATE_DIALOGUE:
        	// Only the fire key and the left soft key act on a dialogue entry.
        	if(key==GameCanvas.KEY_FIRE || key==GameCanvas.SOFT_KEY_LEFT)
        	{
	            // A fresh press, with repeated equal to 0, pops the entry and locks the key.
	            if(((Vector)queues.elementAt(role)).size()!=0 && repeated==0)
	            {
	            	((Vector)queues.elementAt(role)).removeElementAt(0);
	            	
	            	// When role 0 runs out of entries, every role's queue is emptied; the bound of
	            	// size()-1 skips the trailing stage Integer, so buildStage's same-stage check
	            	// still finds it.
	            	if(role==0 && ((Vector)queues.elementAt(0)).size()==0)
	            	{
	            		for(int i=0;i<queues.size()-1;i++)
	            		{
	            			((Vector)queues.elementAt(i)).removeAllElements();
	            		}
	            	}
	            	
	            	keyLocked = true;
	            }
	            else if(((Vector)queues.elementAt(role)).size()!=0 && repeated!=0)
	            {
	            	game.gameView.charsTotal = game.gameView.charsShown;
	            }
        	}
        	break;
        default:
        	break;
        }
        
        return keyLocked;
	}
	
	/**
	 * Returns the queued array itself, and Vector.firstElement throws NoSuchElementException if
	 * the role's queue is empty.
	 */
	public short[] peekFront(int role)
	{
		return (short[])((Vector)queues.elementAt(role)).firstElement();
	}
	
	/**
	 * Returns -1 for an empty queue, a value that matches no state case.
	 */
	public short getFrontState(int role)
	{
		if(((Vector)queues.elementAt(role)).size()!=0)
		{
			return ((short[])((Vector)queues.elementAt(role)).firstElement())[0];
		}
		return -1;
	}
	
	/**
	 * Reads group 0 only and narrows the code to byte, so codes above 127 wrap to negative values.
	 */
	public byte getSpriteKind(int stage, int index)
	{
		return (byte)spriteKinds[stage][0][index];
	}
}

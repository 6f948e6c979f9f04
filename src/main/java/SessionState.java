/*
 * Holds one player's saved game state in public fields and moves it to and from a binary record
 * through DataInputStream and DataOutputStream. readState and writeState visit the same fields in
 * the same order with the same sizes, so the two methods must change together. Fixed-size fields
 * take 617 bytes, and the two UTF strings add a 2-byte length each plus their encoded bytes. reset
 * fills every saved field with defaults and stamps the record with the current time as 12 digits.
 * The static GameCanvas.initialized flag is stored as the record's first value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

public final class SessionState {
	
	// 时间戳数据
	public byte[] stampBytes = new byte[12];      // 时间戳字节
	/**
	 * Written as a 4-byte int right after the 12 stamp bytes, and reset sets it to 0.
	 */
	public int slotIndex;              // 缓冲位置
	public byte stage;                // 状态阶段
	public byte lastStage;
	
	public int tipsShown;
	public boolean active;               // 游戏是否进行中
	public byte mode;                   // 游戏模式
	
	// 牌型数据
	public byte[] continues = new byte[5];
	public int hearts;
	public int tickets;
	public int level;
	public int charm;
	
	public byte[] appearance = new byte[8];
	/**
	 * Stored row by row, as 7 rows of 3 ints, 84 bytes in all.
	 */
	public int[][] highScores = new int[7][3];
	public byte[] bestRound = new byte[6];
	public int[] playSeconds = new int[6];
	public String playerNick;
	public byte savedMask;
	public byte[] stageFlags = new byte[5];   // 数字列表
	public int lives;
	public byte[] savedRound = new byte[5];
	public int[] savedTime = new int[5];
	public int[] savedDrops = new int[5];
	public int[] savedScore = new int[6];
	
	/**
	 * Five 7 by 7 byte grids, stored with the last index changing fastest, 245 bytes in all.
	 */
	public byte[][][] boards = new byte[5][7][7];// 牌型数据
	public byte[][] savedColors = new byte[5][11];
	public byte[] savedPattern = new byte[6];
	
	public byte hardMask;
	public byte[] bombs = new byte[6];
	public byte[] hints = new byte[6];
	public byte[] clocks = new byte[6];
	
	public byte playerFlags;
	public byte status;
	public String loverName;
	
	public byte[] partnerAppearance = new byte[8];
	/**
	 * Five rows of 7 bytes each; reset gives every row the pattern 1,1,0,0,0,0,1.
	 */
	public byte[][] options = new byte[5][7];

	public String note="";

	// Not saved: 1 doubles the heart rewards of a stage; nothing sets it yet.
	public byte doubleReward;
	// Not saved: counts stages cleared to round 14 outside hard mode.
	public int unlockCount;
	// 读取记录
	public final void readState(DataInputStream dataInputStream) {
		// A stream that ends early or fails stops the reads at that point. Fields read before the
		// failure keep the new values, and later fields keep whatever they held before the call.
		try {
			// 读取主要数据
			GameCanvas.initialized = dataInputStream.readBoolean();
			
			// 读取时间戳数据 (12 bytes)
			for (int i = 0; i < 12; i++) {
				stampBytes[i] = dataInputStream.readByte();
			}
			
			// 读取数值变量
			slotIndex = dataInputStream.readInt();
			stage = dataInputStream.readByte();
			lastStage = dataInputStream.readByte();
			tipsShown = dataInputStream.readInt();
			active = dataInputStream.readBoolean();
			mode = dataInputStream.readByte();
			
			// 读取牌型数据 (5 bytes)
			for (int i = 0; i < 5; i++) {
				continues[i] = dataInputStream.readByte();
			}
			
			// 读取更多整型数据
			hearts = dataInputStream.readInt();
			tickets = dataInputStream.readInt();
			level = dataInputStream.readInt();
			charm = dataInputStream.readInt();
			
			// 读取种子数据 (8 bytes)
			for (int i = 0; i < 8; i++) {
				appearance[i] = dataInputStream.readByte();
			}
			
			// 读取二维整型数组 [7][3]
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 3; j++) {
					highScores[i][j] = dataInputStream.readInt();
				}
			}
			
			// 读取当前区域数据 (6 bytes)
			for (int i = 0; i < 6; i++) {
				bestRound[i] = dataInputStream.readByte();
			}
			
			// 读取每副牌选择得分 (6 ints)
			for (int i = 0; i < 6; i++) {
				playSeconds[i] = dataInputStream.readInt();
			}
			
			playerNick = dataInputStream.readUTF();
			
			// 读取标记
			savedMask = dataInputStream.readByte();
			
			// 读取数字列表 (5 bytes)
			for (int i = 0; i < 5; i++) {
				stageFlags[i] = dataInputStream.readByte();
			}
			
			// 读取选择牌的得分总和
			lives = dataInputStream.readInt();
			
			// 读取区域数据 (每组一个byte和两个int，共5组)
			for (int i = 0; i < 5; i++) {
				// For each index the record holds one byte and then two ints, so the three arrays
				// are interleaved in the stream rather than stored one after another.
				savedRound[i] = dataInputStream.readByte();
				savedTime[i] = dataInputStream.readInt();
				savedDrops[i] = dataInputStream.readInt();
			}
			
			// 读取更多整型数据 (6 ints)
			for (int i = 0; i < savedScore.length; i++) {
				// savedScore.length sets the count here and in writeState, so resizing the array
				// changes the record length on both sides.
				savedScore[i] = dataInputStream.readInt();
			}
			
			// 读取矩阵数据
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 7; j++) {
					for (int k = 0; k < 7; k++) {
						// The loop order i, j, k must match writeState exactly, or the grid cells
						// land in the wrong places.
						boards[i][j][k] = dataInputStream.readByte();
					}
				}
			}
			
			// 读取牌型数据
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 11; j++) {
					savedColors[i][j] = dataInputStream.readByte();
				}
			}
			
			// 读取选择标记 (6 bytes)
			for (int i = 0; i < 6; i++) {
				savedPattern[i] = dataInputStream.readByte();
			}
			
			// 读取游戏结束标志
			hardMask = dataInputStream.readByte();
			
			// 读取左右牌区 (6 bytes each)
			for (int i = 0; i < 6; i++) {
				bombs[i] = dataInputStream.readByte();
			}
			
			for (int i = 0; i < 6; i++) {
				hints[i] = dataInputStream.readByte();
			}
			
			// 读取附加数据区 (6 bytes)
			for (int i = 0; i < 6; i++) {
				clocks[i] = dataInputStream.readByte();
			}
			
			// 读取头尾字符和标题
			playerFlags = dataInputStream.readByte();
			status = dataInputStream.readByte();
			// readUTF reads a 2-byte length and then the modified UTF-8 bytes that writeUTF
			// produced.
			loverName = dataInputStream.readUTF();
			
			// 读取8个字节
			for (int i = 0; i < 8; i++) {
				partnerAppearance[i] = dataInputStream.readByte();
			}
			
			// 读取分数表 [5][7]
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 7; j++) {
					options[i][j] = dataInputStream.readByte();
				}
			}
			
		} catch (Exception e) {
			// The exception is only printed and is not rethrown, so a caller cannot tell a full
			// load from a partial one.
			e.printStackTrace();
		}
	}
	
	// 保存记录
	public final void writeState(DataOutputStream dataOutputStream){
		try {
			System.out.println("\u5199\u5165\u6210\u529f");
			// The flag is forced to true before it is written, so every record this method
			// produces starts with true, and a later readState sets GameCanvas.initialized to
			// true.
			GameCanvas.initialized =true;
			// 写入主要数据
			dataOutputStream.writeBoolean(GameCanvas.initialized);
			
			// 写入时间戳数据
			for (int i = 0; i < 12; i++) {
				// stampBytes must keep length 12, because both methods loop over exactly 12
				// entries.
				dataOutputStream.writeByte(stampBytes[i]);
			}
			
			// 写入数值变量
			dataOutputStream.writeInt(slotIndex);
			dataOutputStream.writeByte(stage);
			dataOutputStream.writeByte(lastStage);
			dataOutputStream.writeInt(tipsShown);
			dataOutputStream.writeBoolean(active);
			dataOutputStream.writeByte(mode);
			
			// 写入牌型数据
			for (int i = 0; i < 5; i++) {
				dataOutputStream.writeByte(continues[i]);
			}
			
			// 写入更多整型数据
			dataOutputStream.writeInt(hearts);
			dataOutputStream.writeInt(tickets);
			dataOutputStream.writeInt(level);
			dataOutputStream.writeInt(charm);
			
			// 写入种子数据
			for (int i = 0; i < 8; i++) {
				dataOutputStream.writeByte(appearance[i]);
			}
			
			// 写入二维整型数组
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 3; j++) {
					dataOutputStream.writeInt(highScores[i][j]);
				}
			}
			
			// 写入当前区域数据
			for (int i = 0; i < 6; i++) {
				dataOutputStream.writeByte(bestRound[i]);
			}
			
			// 写入每副牌选择得分
			for (int i = 0; i < 6; i++) {
				dataOutputStream.writeInt(playSeconds[i]);
			}
			
			// writeUTF throws on a null string and on strings over 65535 encoded bytes. The
			// exception is caught below and leaves a partly written record, so playerNick and loverName
			// must be set, as reset does, before saving.
			dataOutputStream.writeUTF(playerNick);
			
			// 写入标记
			dataOutputStream.writeByte(savedMask);
			
			// 写入数字列表
			for (int i = 0; i < 5; i++) {
				dataOutputStream.writeByte(stageFlags[i]);
			}
			
			// 写入选择牌的得分总和
			dataOutputStream.writeInt(lives);
			
			// 写入区域数据
			for (int i = 0; i < 5; i++) {
				// This keeps the same byte, int, int order per index as readState.
				dataOutputStream.writeByte(savedRound[i]);
				dataOutputStream.writeInt(savedTime[i]);
				dataOutputStream.writeInt(savedDrops[i]);
			}
			
			// 写入更多整型数据
			for (int i = 0; i < savedScore.length; i++) {
				dataOutputStream.writeInt(savedScore[i]);
			}
			
			// 写入矩阵数据
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 7; j++) {
					for (int k = 0; k < 7; k++) {
						// This writes 245 bytes, in the same row-major order that readState uses.
						dataOutputStream.writeByte(boards[i][j][k]);
					}
				}
			}
			
			// 写入牌型数据
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 11; j++) {
					dataOutputStream.writeByte(savedColors[i][j]);
				}
			}
			
			// 写入选择标记
			for (int i = 0; i < 6; i++) {
				dataOutputStream.writeByte(savedPattern[i]);
			}
			
			// 写入游戏结束标志
			dataOutputStream.writeByte(hardMask);
			
			// 写入左右牌区
			for (int i = 0; i < 6; i++) {
				dataOutputStream.writeByte(bombs[i]);
			}
			
			for (int i = 0; i < 6; i++) {
				dataOutputStream.writeByte(hints[i]);
			}
			
			// 写入附加数据区
			for (int i = 0; i < 6; i++) {
				dataOutputStream.writeByte(clocks[i]);
			}
			
			// 写入头尾字符和标题
			dataOutputStream.writeByte(playerFlags);
			dataOutputStream.writeByte(status);
			dataOutputStream.writeUTF(loverName);
			
			// 写入8个字节
			for (int i = 0; i < 8; i++) {
				dataOutputStream.writeByte(partnerAppearance[i]);
			}
			
			// 写入分数表
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 7; j++) {
					dataOutputStream.writeByte(options[i][j]);
				}
			}
			
			
		} catch (Exception e) {
			// The output can hold a partial record here, because the bytes written before the
			// failure stay in the stream.
			e.printStackTrace();
		}
	}
	
	// 重置记录状态
	public final void reset() {
		// 首先清空时间戳缓冲区
		for (int i = 0; i < 12; i++) {
			// The array is cleared first so that any bytes the new stamp does not cover are zero.
			stampBytes[i] = 0;
		}
		
		// 获取当前系统时间
		Calendar cal = Calendar.getInstance();
		// The timestamp comes from the default time zone and locale that Calendar.getInstance
		// uses.
		cal.setTime(new Date());
		
		// 提取时间各部分
		int year = cal.get(Calendar.YEAR) % 100;  // 只取最后两位年份
		int month = cal.get(Calendar.MONTH);      // 0-11
		int day = cal.get(Calendar.DAY_OF_MONTH); // 1-31
		int hour = cal.get(Calendar.HOUR_OF_DAY); // 0-23
		int minute = cal.get(Calendar.MINUTE);    // 0-59
		int second = cal.get(Calendar.SECOND);    // 0-59
		
		// 构造时间戳字符串
		StringBuffer timestampBuffer = new StringBuffer(12);
		
		// 按固定格式组装: yyMMddHHmmss
		// 年份两位数字
		if (year < 10) {
			// Each part is padded to two digits, so hour 9 becomes "09" and minute 5 becomes "05".
			// With six two-digit parts the string has 12 characters.
			timestampBuffer.append('0');
		}
		timestampBuffer.append(year);
		
		// 月份两位数字（直接使用0-11的值）
		if (month < 10) {
			timestampBuffer.append('0');
		}
		timestampBuffer.append(month);
		
		// 日期两位数字
		if (day < 10) {
			timestampBuffer.append('0');
		}
		timestampBuffer.append(day);
		
		// 小时两位数字
		if (hour < 10) {
			timestampBuffer.append('0');
		}
		timestampBuffer.append(hour);
		
		// 分钟两位数字
		if (minute < 10) {
			timestampBuffer.append('0');
		}
		timestampBuffer.append(minute);
		
		// 秒钟两位数字
		if (second < 10) {
			timestampBuffer.append('0');
		}
		timestampBuffer.append(second);
		
		// 转换字符串为字节数组并存储到stampBytes
		byte[] timestampBytes = timestampBuffer.toString().getBytes();
		// The number of bytes copied is the length of the encoded string, not the size of the
		// target, so the 12 digits fill stampBytes from index 0.
		System.arraycopy(timestampBytes, 0, stampBytes, 0, timestampBytes.length);
		
		// 游戏状态变量
		slotIndex = 0;
		stage = 0;
		// lastStage starts at -1 while stage starts at 0, so the two never match right after a
		// reset.
		lastStage = -1;
		tipsShown = 16384;
		active = false;
		mode = 0;
		
		// 牌型数据
		for (int i = 0; i < 5; i++) {
			continues[i] = 0;
		}
		hearts = 0;
		tickets = 0;
		level = 0;
		charm = 0;
		
		for (int i = 0; i < 8; i++) {
			appearance[i] = 0;
		}
		
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 3; j++) {
				highScores[i][j] = 0;
			}
		}
		
		for (int i = 0; i < 6; i++) {
			bestRound[i] = 0;
		}
		
		for (int i = 0; i < 6; i++) {
			playSeconds[i] = 0;
		}
		
		// Both strings are non-null after reset, which allows writeState to encode them.
		playerNick = "\u4edf\u8650";
		savedMask = 0;
		
		for (int i = 0; i < 5; i++) {
			stageFlags[i] = 0;
		}
		
		lives = 0;
		
		for (int i = 0; i < 5; i++) {
			savedRound[i] = 0;
			savedTime[i] = 0;
			savedDrops[i] = 0;
		}
		
		for (int i = 0; i < savedScore.length; i++) {
			savedScore[i] = 0;
		}
		
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 7; j++) {
				for (int k = 0; k < 7; k++) {
					boards[i][j][k] = 0;
				}
			}
		}
		
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 11; j++) {
				savedColors[i][j] = 0;
			}
		}
		
		for (int i = 0; i < 6; i++) {
			savedPattern[i] = 0;
		}
		
		hardMask = 0;
		
		for (int i = 0; i < 6; i++) {
			bombs[i] = 0;
		}
		
		for (int i = 0; i < 6; i++) {
			hints[i] = 0;
		}
		
		for (int i = 0; i < 6; i++) {
			clocks[i] = 0;
		}
		
		// The character constant 'B' is stored as its byte value.
		playerFlags = 'B';
		status = 0;
		loverName = "\u4edf\u8650\u4edf\u77e9";
		
		for (int i = 0; i < 8; i++) {
			partnerAppearance[i] = 0;
		}
		
		// 初始化分数表为默认值
		for (int i = 0; i < 5; i++) {
			// Columns 0, 1 and 6 start at 1 and the rest start at 0, the same for each of the five
			// rows.
			options[i][0] = 1;
			options[i][1] = 1;
			options[i][2] = 0;
			options[i][3] = 0;
			options[i][4] = 0;
			options[i][5] = 0;
			options[i][6] = 1;
		}
	}
	
	
}

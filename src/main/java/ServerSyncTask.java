/**
 * Runs a network session on a loop. run connects, performs one batch of pending requests through
 * runPendingSteps, then idles and, after 10 seconds, polls the server with request 900 for
 * notices. Every request goes out through sendRequest (or sendSave for 100), and waitReply expects
 * a reply typed request + 1, read from the inherited payload and packetType. Replies are written
 * into GameCanvas3.levelData and saved. phase, the reply readers, resultOk and the name strings
 * are static and shared by every instance, and a failed step clears active, which ends the loop.
 */
public final class ServerSyncTask extends SocketClient {
   /**
    * Set by applyRecord when the server's level differs from the local one; it is consumed by
    * moving phase to 4.
    */
   public boolean needReload = false;
   public GameCanvas3 game;
   public GameCanvas client;
   /**
    * The request that the send step issues.
    */
   public int requestCode;
   /**
    * Extra value for several requests: a byte for 106 and 132, an int for 126, 128, 152 and 156,
    * and a byte after the name for 134.
    */
   public int zoneId;
   public int lastRequest;
   /**
    * Carried by 106 (pendingX as a byte, pendingY as an int), by 126 (pendingX as a byte) and by
    * 134 (pendingX as an int).
    */
   public int pendingX;
   public int pendingY;
   /**
    * Selects a reward-only batch that sends request 200 and skips every other step.
    */
   public boolean rewardPending;
   /**
    * These three flags pick the steps of a batch, run in the order sync, fetch, send.
    */
   public boolean syncPending;
   public boolean fetchPending;
   public boolean sendPending;
   /**
    * Together with fetchPending, makes runPendingSteps send request 102 before 104.
    */
   public boolean waitingAck;
   /**
    * Limits the batch to one run per connection.
    */
   public boolean sentOnce;
   public boolean idle;
   /**
    * Set while the 900 poll is in flight, and kept set after a handled notice so no second poll
    * follows.
    */
   public boolean timedOut;
   /**
    * Time the batch finished or the last empty poll came back; the 10-second poll timer counts
    * from here.
    */
   public long waitStart;
   /**
    * Long.MAX_VALUE while no reply is outstanding; each send stores the current time, and each
    * accepted reply resets it.
    */
   public long lastSendTime;
   /**
    * Last reply parsed from a save, from 112 or 116, or from 108 during the send step;
    * runPendingSteps reads its partner fields.
    */
   public static PacketReader incomingReply;
   /**
    * Body of a 108 reply received outside the send step.
    */
   public static PacketReader storedReply;
   /**
    * Outcome of the last batch, shared by all tasks and cleared by each constructor.
    */
   public static boolean resultOk;
   /**
    * Sync state shared across tasks. parseSaveReply sets it from the reply's mode bits (0, 1 or
    * 12), and a level change moves it to 4. runPendingSteps sends 122 in phase 2, sends 142 in
    * phase 3 and moves on to 4 or 5, stops in phase 4, and otherwise returns it to 0.
    */
   public static int phase;
   /**
    * Title carried in a 12-byte field by several requests; the send step replaces it with the
    * partner name from a 108 reply.
    */
   public static String nickname;
   /**
    * Sent in a 12-byte field with request 118.
    */
   public static String token;
   /**
    * Written as a 12-byte field for 106 and 134, and trimmed with a leading length byte for 130
    * and 140.
    */
   public static String playerName;

   /**
    * Marks the task active and unconnected, and clears the shared resultOk before any batch runs.
    */
   public ServerSyncTask(GameCanvas3 game, int requestCode, int zoneId) {
      this.game = game;
      this.client = GameCanvas3.resources;
      this.requestCode = requestCode;
      this.zoneId = zoneId;
      super.active = true;
      this.sentOnce = false;
      super.connected = false;
      resultOk = false;
      this.idle = true;
      this.timedOut = false;
      // fk5.server ("host:port") points the game at another server; unset, the built-in address is used.
      String server = System.getProperty("fk5.server");
      server = server == null ? "203.0.113.4:20511" : server;
      // Splits at the last colon: the text before it is the host, and the rest must parse as an
      // integer port.
      this.setServer(server.substring(0, server.lastIndexOf(':')), Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
      // No reply is outstanding yet.
      this.lastSendTime = Long.MAX_VALUE;
   }

   public ServerSyncTask(GameCanvas3 game, int requestCode, int zoneId, int pendingX, int pendingY) {
      // Same setup, plus the two values some requests carry.
      this(game, requestCode, zoneId);
      this.pendingX = pendingX;
      this.pendingY = pendingY;
   }

   /**
    * Checks the state every 10 ms until active is cleared, then disconnects.
    */
   public final void run() {
      while(super.active) {
         // If the socket cannot be opened while not connected, the last branch clears active and the
         // loop ends.
         if (!super.connected && this.open()) {
            super.connected = true;
            this.idle = false;
            phase = 0;
         } else if (super.connected) {
            // The first pass after connecting runs the batch once. Its result becomes active, so a
            // failed batch ends the loop.
            if (!this.timedOut && !this.idle && !this.sentOnce) {
               resultOk = this.runPendingSteps();
               super.active = resultOk;
               this.idle = true;
               this.sentOnce = true;
               this.waitStart = System.currentTimeMillis();
            } else if (this.idle && !this.timedOut && System.currentTimeMillis() - this.waitStart > 10000L) {
               // after 10 seconds of silence poll the server for pending notices
               this.timedOut = true;
               this.sendRequest(900);
               // A failed poll reply releases the view and returns at once.
               super.active = this.waitReply(900);
               if (!super.active) {
                  this.idle = false;
                  this.timedOut = false;
                  this.client.releaseView();
                  return;
               }

               // A first byte of 0 means the server ended the session.
               if (payload[0] == 0) {
                  super.active = false;
                  this.client.releaseView();
               } else if (payload[1] != 0) {
                  this.client.state = 900 + payload[1];
                  if ((payload[1] & 1) == 1) {
                     this.client.state = 900 + (payload[1] & 254);
                     this.game.showMessage(66, 55, 8, null, null);
                     this.sendRequest(148);
                     super.active = this.waitReply(148);
                  } else if ((payload[1] & 2) == 2) {
                     this.client.state = 900 + (payload[1] & 253);
                     this.game.showMessage(66, 58, 8, null, null);
                     this.sendRequest(148);
                     super.active = this.waitReply(148);
                  } else if ((payload[1] & 4) == 4) {
                     this.client.state = 900 + (payload[1] & 251);
                     this.sendRequest(102);
                     super.active = this.waitReply(102);
                     // For this notice, reply kind 1 adds to hearts and kind 2 to tickets, with
                     // the amount read as an int at offset 13 and the total capped at 99999; 99990
                     // plus 20 stays 99999.
                     if (payload[0] != 0 && this.client.currentSound != null) {
                        if (payload[0] == 1) {
                           GameCanvas3.levelData.hearts = Math.min(99999, GameCanvas3.levelData.hearts + SocketClient.readInt(payload, 13));
                        } else if (payload[0] == 2) {
                           GameCanvas3.levelData.tickets = Math.min(99999, GameCanvas3.levelData.tickets + SocketClient.readInt(payload, 13));
                        }

                        this.game.showMessage(66, 29, 8, SocketClient.readString(payload, 1, 12), (new StringBuffer()).append(SocketClient.readInt(payload, 13)).toString());
                     }
                  } else if ((payload[1] & 8) == 8) {
                     this.client.state = 900 + (payload[1] & 247);
                     this.game.showMessage(66, 62, 8, null, null);
                  } else if ((payload[1] & 16) == 16) {
                     this.client.state = 900 + (payload[1] & 239);
                     this.game.showMessage(66, 110, 8, null, null);
                     this.sendRequest(148);
                     super.active = this.waitReply(148);
                  }

                  // On success, both timedOut and idle become true, so no further poll is made and
                  // isBusy reports true.
                  this.timedOut = this.idle = super.active;
                  if (!super.active) {
                     this.client.releaseView();
                  }
               } else {
                  // No notices: the timer restarts, and the next poll comes 10 seconds later.
                  this.waitStart = System.currentTimeMillis();
                  this.timedOut = false;
               }
            }
         } else {
            // Reached only when the task is unconnected and the open failed.
            super.active = false;
         }

         try {
            Thread.sleep(10L);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      super.disconnect();
   }

   /**
    * Called by GameCanvas.releaseView: stops the loop and closes the connection, since run returns
    * after a release without its own disconnect.
    */
   public final void release() {
      super.disconnect();
   }

   /**
    * Called by GameCanvas2.keyPressed before a key reaches a screen; a true return would swallow
    * the key. The task never consumes keys, so notices it shows and the cancel key of NetworkScene
    * keep working.
    */
   public final boolean handleKey() {
      return false;
   }

   /**
    * False once the loop has stopped, or while connected, idle and waiting for the poll timer. It
    * is false right after a batch and true again after a handled notice.
    */
   public final boolean isBusy() {
      return super.active && (!super.connected || !this.idle || this.timedOut);
   }

   /**
    * Runs the batch chosen by the pending flags and returns false on any failed or refused reply.
    * A step that returns true early leaves the later flags set; the send step also clears
    * fetchPending and syncPending.
    */
   public final boolean runPendingSteps() {
      if (this.rewardPending) {
         this.sendRequest(200);
         // slotIndex is raised and saved before the reply arrives, so the increment stays even if
         // the reply fails.
         ++GameCanvas3.levelData.slotIndex;
         GameCanvas3.resources.saveSettings();
         if (!this.waitReply(200) || payload[0] == 0) {
            return false;
         }

         return true;
      } else {
         // Runs for a fresh sync request, or when a shared phase was left over from an earlier
         // task.
         if (this.syncPending || phase > 0) {
            if (phase == 0) {
               this.sendSave();
               if (this.parseSaveReply() && payload[0] != 0) {
                  // A nonzero phase from the reply ends the batch here and keeps syncPending for
                  // the next phase.
                  if (phase != 0) {
                     return true;
                  }

                  if (this.needReload) {
                     phase = 4;
                     this.needReload = false;
                     return true;
                  }

                  this.syncPending = false;
               } else {
                  return false;
               }
            } else {
               // Phases 2, 3 and 4 each end the batch; phase 3 picks the next phase before sending
               // 142.
               if (phase == 2) {
                  this.sendRequest(122);
                  if (!this.waitReply(122) || payload[0] == 0) {
                     return false;
                  }

                  return true;
               }

               if (phase == 3) {
                  if (this.needReload) {
                     phase = 4;
                     this.needReload = false;
                  } else {
                     phase = 5;
                  }

                  this.sendRequest(142);
                  if (!this.waitReply(142) || payload[0] == 0) {
                     return false;
                  }

                  return true;
               }

               if (phase == 4) {
                  return true;
               }

               // Any other phase, such as 1, 5 or 12, finishes the sync.
               phase = 0;
               this.syncPending = false;
            }
         }

         if (this.fetchPending) {
            // A nonzero first byte in a 102 or 104 reply ends the batch with fetchPending still
            // set.
            if (this.waitingAck) {
               this.sendRequest(102);
               if (!this.waitReply(102)) {
                  return false;
               }

               if (payload[0] != 0) {
                  return true;
               }

               this.waitingAck = false;
            }

            this.sendRequest(104);
            if (!this.waitReply(104)) {
               return false;
            } else if (payload[0] != 0) {
               return true;
            } else {
               this.waitingAck = false;
               this.fetchPending = false;
            }
         }

         if (this.sendPending) {
            this.lastRequest = this.requestCode;
            this.sendRequest(this.lastRequest);
            if (!this.waitReply(this.lastRequest)) {
               return false;
            } else {
               this.sendPending = false;
               // A 108 reply with partnerFlag 1 turns the partner's name into nickname and sends
               // 108 again, so writeTitle now carries that name.
               if (this.lastRequest == 108 && incomingReply.partnerFlag == 1) {
                  if (payload[0] == 0) {
                     return false;
                  }

                  nickname = new String(incomingReply.partnerName);
                  this.sendRequest(this.lastRequest);
                  if (!this.waitReply(this.lastRequest)) {
                     return false;
                  }
               }

               // These requests are followed by a 148 profile refresh, which applies the returned
               // record.
               if (this.lastRequest == 114 || this.lastRequest == 120 || this.lastRequest == 142 || this.lastRequest == 146 || this.lastRequest == 150) {
                  this.sendRequest(148);
                  if (!this.waitReply(148)) {
                     return false;
                  }
               }

               this.fetchPending = false;
               this.syncPending = false;
            }
         }

         return true;
      }
   }

   /**
    * Builds up to 98 bytes: the 12-byte phone name, a count byte at 12, one 10-byte record per
    * unlocked slot among the first six, then writeFlags. With two unlocked slots, the records go
    * at 13 and 23 and the flags start at 33.
    */
   public final void sendSave() {
      int slotCount = 0;
      byte[] packet = new byte[98];
      int offset = this.writeName(packet, super.phoneBytes, 0);
      ++offset;

      for(int slot = 0; slot < 6; ++slot) {
         if (this.client.isHiddenUnlocked(slot)) {
            offset = this.writeSlot(packet, offset, slot);
            ++slotCount;
         }
      }

      // Fills the count byte that was skipped just after the name.
      packet[12] = (byte)slotCount;
      offset = this.writeFlags(packet, offset);
      this.sendPacket(100, packet, offset);
      this.lastSendTime = System.currentTimeMillis();
   }

   /**
    * Accepts only a 101 reply. After the header come three settings bytes, a mode byte, a count
    * byte, that many 10-byte records in the writeSlot layout, and one more flag byte.
    */
   public final boolean parseSaveReply() {
      if (this.readPacket() && packetType == 101) {
         incomingReply = new PacketReader();
         int offset = incomingReply.parseHeader(payload, 0);
         // When applyRecord reports no reload, the record's level and charm are copied now.
         if (!this.applyRecord(incomingReply)) {
            GameCanvas3.levelData.level = incomingReply.level;
            GameCanvas3.levelData.charm = incomingReply.charm;
         }

         // This is the inverse of writeSettings. Byte values 1 and 2 become bit 0 = 0 or 1. Bytes 1
         // or 0 at +1 and +2 leave bits 1 and 2 clear or set them.
         if (payload[offset] > 0) {
            GameCanvas3.levelData.playerFlags &= 0;
            GameCanvas3.levelData.playerFlags = (byte)(GameCanvas3.levelData.playerFlags | payload[offset] - 1);
         } else {
            GameCanvas3.levelData.playerFlags &= 1;
         }

         GameCanvas3.levelData.playerFlags = (byte)(GameCanvas3.levelData.playerFlags | (payload[offset + 1] ^ 1) << 1);
         GameCanvas3.levelData.playerFlags = (byte)(GameCanvas3.levelData.playerFlags | (payload[offset + 2] ^ 1) << 2);
         offset += 3;
         // Any value above 3 has a bit set beyond the two mode bits, and it marks the game ready.
         if (payload[offset] >= 4) {
            this.game.markReady();
         }

         int mode;
         // The low two bits map to phase as 0 to 0, 1 to 1, 2 to 12 and 3 to 1.
         phase = mode = payload[offset] & 3;
         if (mode == 3) {
            phase = 1;
         } else if (mode == 2) {
            phase = 12;
         }

         ++offset;
         int countOffset = offset;

         // Each record is read from offset + 1 to offset + 10, so the offset + 11 <=
         // payload.length test stops a short reply before any read past its end.
         for(int entry = 0; entry < payload[countOffset] && offset + 11 <= payload.length; ++entry) {
            int slot = this.client.mapKeyToIndex(payload[offset + 1]);
            if (this.isSlotInRange(slot)) {
               // A slot the server has that is not unlocked here sets bit slot of mode.
               if (!this.client.isHiddenUnlocked(slot)) {
                  GameCanvas3.levelData.mode |= 1 << slot;
               }

               int best;
               // The best value replaces the highScores entry only when it exceeds savedScore.
               if ((best = SocketClient.readInt(payload, offset + 3)) > GameCanvas3.levelData.savedScore[slot]) {
                  GameCanvas3.levelData.highScores[1 + slot][0] = best;
               }

               // Play time is taken from the server without any comparison.
               GameCanvas3.levelData.playSeconds[slot] = SocketClient.readInt(payload, offset + 7);
            }

            offset += 10;
         }

         // If the byte after the last record is 1, bit 64 of mode is set.
         if (payload[offset + 1] != 0 && payload[offset + 1] == 1) {
            GameCanvas3.levelData.mode |= 64;
         }

         GameCanvas3.resources.saveSettings();
         // The reply is consumed, so no send is outstanding.
         this.lastSendTime = Long.MAX_VALUE;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks the slot against every array the record loop indexes, so an unknown key skips its
    * record instead of throwing.
    */
   private boolean isSlotInRange(int slot) {
      return slot >= 0 && slot < GameCanvas3.levelData.savedScore.length && slot < GameCanvas3.levelData.playSeconds.length && slot + 1 < GameCanvas3.levelData.highScores.length && GameCanvas3.levelData.highScores[slot + 1] != null && GameCanvas3.levelData.highScores[slot + 1].length > 0;
   }

   /**
    * Copies the profile record into levelData and returns needReload, which stays set from any
    * earlier mismatch until a phase change consumes it.
    */
   public final boolean applyRecord(PacketReader record) {
      if (record.text != null) {
         GameCanvas3.levelData.playerNick = new String(record.text);
      }

      if (GameCanvas3.levelData.level != record.level) {
         this.needReload = true;
      }

      // A status of 1 marks the game ready.
      GameCanvas3.levelData.status = record.partnerFlag;
      if (GameCanvas3.levelData.status == 1) {
         this.game.markReady();
      }

      // Byte 7 of code tells which of the two appearance arrays belongs to this player; the other
      // becomes the partner's.
      if (record.code[7] == 1) {
         GameCanvas3.levelData.appearance = record.code;
         GameCanvas3.levelData.partnerAppearance = record.extra;
      } else {
         GameCanvas3.levelData.appearance = record.extra;
         GameCanvas3.levelData.partnerAppearance = record.code;
      }

      // Appearance byte 4 is kept only when status is 1; otherwise it is zeroed.
      GameCanvas3.levelData.appearance[4] = (byte)(GameCanvas3.levelData.status != 1 ? 0 : GameCanvas3.levelData.appearance[4]);
      // Without subText, both names are cleared.
      if (record.subText == null) {
         GameCanvas3.levelData.loverName = GameCanvas3.levelData.note = "";
      } else {
         GameCanvas3.levelData.loverName = new String(record.subText);
         GameCanvas3.levelData.note = new String(record.partnerName);
      }

      return this.needReload;
   }

   /**
    * Request 100 goes through sendSave. Every other request is a 300-byte buffer that starts with
    * the 12-byte phone name, followed by the fields its code needs in this fixed order. For
    * example, 106 gives 30 bytes: name, zone byte, pendingX byte, 12-byte playerName and pendingY
    * int.
    */
   public final void sendRequest(int request) {
      if (request == 100) {
         this.sendSave();
      } else {
         byte[] packet = new byte[300];
         int offset = this.writeName(packet, super.phoneBytes, 0);
         if (request == 106) {
            packet[offset++] = (byte)this.zoneId;
            packet[offset++] = (byte)this.pendingX;
            offset = this.writeName(packet, playerName.getBytes(), offset);
            writeInt(packet, offset, this.pendingY);
            offset += 4;
         }

         if (request == 118) {
            offset = this.writeToken(packet, offset);
         }

         if (request == 108 || request == 114 || request == 120 || request == 126 || request == 130 || request == 136 || request == 134 || request == 136 || request == 144 || request == 146) {
            offset = this.writeTitle(packet, offset);
         }

         if (request == 118 || request == 122) {
            offset = this.writeName(packet, this.client.text.getBytes(), offset);
         }

         if (request == 142) {
            offset = this.writeSettings(packet, offset);
         }

         if (request == 132) {
            packet[offset++] = (byte)this.zoneId;
         } else if (request == 134) {
            offset = this.writeName(packet, playerName.getBytes(), offset);
            packet[offset++] = (byte)this.zoneId;
            writeInt(packet, offset, this.pendingX);
            offset += 4;
         } else if (request == 152) {
            writeInt(packet, offset, this.zoneId);
            offset += 4;
         }

         // 126 carries the zone int and then pendingX as one byte, 5 bytes in all.
         if (request == 126) {
            writeInt(packet, offset, this.zoneId);
            packet[offset + 4] = (byte)this.pendingX;
            ++offset;
            offset += 4;
         }

         if (request == 128 || request == 156) {
            writeInt(packet, offset, this.zoneId);
            offset += 4;
         }

         if (request == 130) {
            packet[offset++] = 0;
         }

         byte[] nameBytes;
         // The trimmed name comes after its length byte; request 130 also puts a zero byte before
         // both.
         if (request == 130 || request == 140) {
            nameBytes = playerName.trim().getBytes();
            packet[offset] = (byte)nameBytes.length;
            ++offset;
            System.arraycopy(nameBytes, 0, packet, offset, nameBytes.length);
            offset += nameBytes.length;
         }

         if (request == 150) {
            System.arraycopy(GameCanvas3.levelData.appearance, 0, packet, offset, GameCanvas3.levelData.appearance.length);
            offset += GameCanvas3.levelData.appearance.length;
         } else if (request == 200) {
            writeInt(packet, offset, 5);
            offset += 4;
            System.arraycopy(GameCanvas3.levelData.stampBytes, 0, packet, offset, GameCanvas3.levelData.stampBytes.length);
            offset += 12;
            writeInt(packet, offset, GameCanvas3.levelData.slotIndex);
            offset += 4;
            writeInt(packet, offset, GameCanvas3.levelData.hearts);
            offset += 4;
         }

         this.sendPacket(request, packet, offset);
         this.lastSendTime = System.currentTimeMillis();
      }
   }

   // writes a zero-padded 12-byte field
   public final int writeName(byte[] packet, byte[] name, int offset) {
      int i;
      // A null name gives 12 zeros. A 5-byte name fills bytes 0 to 4 and zeros bytes 5 to 11, and
      // either way the returned offset is 12 further on.
      if (name == null) {
         for(i = 0; i < 12; ++i) {
            packet[offset + i] = 0;
         }
      } else {
         for(i = 0; i < name.length; ++i) {
            packet[offset + i] = name[i];
         }

         for(i = 11; i >= name.length; --i) {
            packet[offset + i] = 0;
         }
      }

      return offset + 12;
   }

   /**
    * Encodes playerFlags in three bytes: bit 0 as 1 or 2, and bits 1 and 2 as 1 when clear and 0
    * when set, followed by the int 5. Flags 3 give 2, 0, 1, and the returned offset is 7 bytes on.
    */
   public final int writeSettings(byte[] packet, int offset) {
      packet[offset] = (byte)((GameCanvas3.levelData.playerFlags & 1) == 0 ? 1 : 2);
      packet[offset + 1] = (byte)((GameCanvas3.levelData.playerFlags & 2) == 0 ? 1 : 0);
      packet[offset + 2] = (byte)((GameCanvas3.levelData.playerFlags & 4) == 0 ? 1 : 0);
      writeInt(packet, offset + 3, 5);
      return 7 + offset;
   }

   /**
    * Writes 10 bytes: the mapped slot id, the unlocked flag, the larger of savedScore and
    * highScores[slot + 1][0], and the play seconds.
    */
   public final int writeSlot(byte[] packet, int offset, int slot) {
      packet[offset] = (byte)this.mapSlotId(slot);
      packet[offset + 1] = (byte)(this.client.isHiddenUnlocked(slot) ? 1 : 0);
      writeInt(packet, offset + 2, Math.max(GameCanvas3.levelData.savedScore[slot], GameCanvas3.levelData.highScores[slot + 1][0]));
      writeInt(packet, offset + 6, GameCanvas3.levelData.playSeconds[slot]);
      return 10 + offset;
   }

   /**
    * Slots 0 to 6 become 11 to 17, 7 becomes 10 and 8 becomes 100, and any other value passes
    * through unchanged; 3 becomes 14.
    */
   public final int mapSlotId(int slot) {
      if (slot >= 0 && slot <= 6) {
         slot += 11;
      } else if (slot == 7) {
         slot = 10;
      } else if (slot == 8) {
         slot = 100;
      }

      return slot;
   }

   /**
    * When slot 6 is unlocked, writes 1 followed by 16 zeros (17 bytes); otherwise it writes a
    * single 0.
    */
   public final int writeFlags(byte[] packet, int offset) {
      packet[offset] = (byte)(this.client.isHiddenUnlocked(6) ? 1 : 0);

      int length;
      for(length = 1; packet[offset] == 1 && length < 17; ++length) {
         packet[offset + length] = 0;
      }

      return offset + length;
   }

   /**
    * nickname must be set before any request that carries a title.
    */
   public final int writeTitle(byte[] packet, int offset) {
      return this.writeName(packet, nickname.getBytes(), offset);
   }

   /**
    * token must be set before request 118 is sent.
    */
   public final int writeToken(byte[] packet, int offset) {
      return this.writeName(packet, token.getBytes(), offset);
   }

   /**
    * Request 100 is answered through parseSaveReply. Any other reply must arrive typed request +
    * 1, and a first byte of 0 counts as a refusal except for the reply types listed below.
    */
   public final boolean waitReply(int request) {
      if (request == 100) {
         if (this.parseSaveReply() && payload[0] != 0) {
            if (this.needReload) {
               phase = 4;
               this.needReload = false;
            }

            return true;
         } else {
            return false;
         }
      } else {
         if (this.readPacket() && packetType == request + 1) {
            // A refusal sets resources.state to 6.
            if (packetType != 101 && packetType != 103 && packetType != 105 && packetType != 107 && packetType != 111 && packetType != 113 && packetType != 117 && packetType != 119 && packetType != 127 && packetType != 133 && packetType != 145 && packetType != 149 && packetType != 155 && payload[0] == 0) {
               GameCanvas3.resources.state = 6;
               return false;
            } else {
               // A 108 body is parsed only when its first byte is 1; it goes to incomingReply
               // during the send step and to storedReply otherwise.
               if (request == 108) {
                  if (payload[0] == 1) {
                     if (this.sendPending) {
                        incomingReply = null;
                        (incomingReply = new PacketReader()).parseBody(payload, 1);
                     } else {
                        storedReply = null;
                        (storedReply = new PacketReader()).parseBody(payload, 1);
                     }
                  }
               } else if (request != 112 && request != 116) {
                  // A 148 reply carries a profile header, which updates level, charm and the
                  // record and is then saved.
                  if (request == 148) {
                     PacketReader record;
                     (record = new PacketReader()).parseHeader(payload, 0);
                     GameCanvas3.levelData.level = record.level;
                     GameCanvas3.levelData.charm = record.charm;
                     this.applyRecord(record);
                     GameCanvas3.resources.saveSettings();
                  }
               } else {
                  incomingReply = null;
                  (incomingReply = new PacketReader()).parseBody(payload, 1);
               }

               this.lastSendTime = Long.MAX_VALUE;
               return true;
            }
         } else {
            // A 999 packet sets state 9; any other wrong type or a failed read sets 5.
            if (packetType == 999) {
               GameCanvas3.resources.state = 9;
            } else {
               GameCanvas3.resources.state = 5;
            }

            return false;
         }
      }
   }
}

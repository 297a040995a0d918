/*
 * Packs a connection identity into a byte array at fixed big-endian offsets and reads each part
 * back through a fresh ByteBuffer wrap per call. Equality and hashing both read the array as 32
 * bytes, so every instance must hold at least that many.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.tirouter.TiRouteService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * bytes[0] serviceId
 * bytes[1-4] server id
 * bytes[5-8] connection id
 * bytes[9-16] create millis
 * bytes[17-20] client ability
 * bytes[21] client type
 */
public class TiPID {
	/**
	 * The only state: the getters, setConnectionId, equals and hashCode all work on this array in
	 * place, and getBytes hands out the same array.
	 */
	private byte[] bytes;
	
	public TiPID(byte serviceID, int serverId, int connId, long mills, int ability, byte clientType) {
		// 32 bytes are allocated though the fields end at offset 22; the zeroed tail is what
		// equals and hashCode read after the client type.
		ByteBuffer bb = ByteBuffer.allocate(32);
		bb.put(serviceID);
		bb.putInt(serverId);
		bb.putInt(connId);
		bb.putLong(mills);
		bb.putInt(ability);
		bb.put(clientType);
		this.bytes = bb.array();
	}
	
	public TiPID(byte[] bytes){
		// The array is kept as given, so the caller's later changes show through; the getters need
		// at least 22 bytes, and equals and hashCode need 32.
		this.bytes=bytes;
	}
	
	public byte getServiceId() {
        ByteBuffer bb = ByteBuffer.wrap(this.bytes);
        return bb.get();
    }
	
	public int getServerId() {
        ByteBuffer bb = ByteBuffer.wrap(this.bytes);
        ((Buffer) bb).position(1);
        return bb.getInt();
    }
	
	/**
	 * Writes into the shared array, so this instance's hashCode and equals results change
	 * afterwards.
	 */
	public void setConnectionId(int connId) {
        ByteBuffer bb = ByteBuffer.wrap(this.bytes);
        ((Buffer) bb).position(5);
        bb.putInt(connId);
    }
	
	public int getConnectionId() {
        ByteBuffer bb = ByteBuffer.wrap(this.bytes);
        ((Buffer) bb).position(5);
        return bb.getInt();
    }
	
	public long getMills() {
        ByteBuffer bb = ByteBuffer.wrap(this.bytes);
        ((Buffer) bb).position(9);
        return bb.getLong();
    }
	
	/**
	 * Tests bit key of the ability int, e.g. ability 5 (binary 101) gives true for keys 0 and 2;
	 * Java uses only the low five bits of a shift count, so key 33 tests bit 1.
	 */
	public boolean getAbility(int key) {
        ByteBuffer bb = ByteBuffer.wrap(this.bytes);
        ((Buffer) bb).position(17);
    	return (bb.getInt() & (1 << key)) != 0;
    }
	
	public byte getClientType() {
        ByteBuffer bb = ByteBuffer.wrap(this.bytes);
        ((Buffer) bb).position(21);
        return bb.get();
    }
	
	public static final byte CLIENT_ANDROID = 1;
	public static final byte CLIENT_IOS = 2;
	private static final String clientNames[];
	static {
		// 128 slots cover every non-negative byte; client types other than the two registered
		// print as null.
		clientNames = new String[Byte.MAX_VALUE + 1];
		clientNames[CLIENT_ANDROID] = "Android";
		clientNames[CLIENT_IOS] = "iOS";
	}
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("SVC: ").append(TiRouteService.get(getServiceId()));
		ret.append(" - id: ").append(getServerId());
		ret.append(", connId: ").append(getConnectionId());
		ret.append(", createMills: ").append(getMills());
		ret.append(", clientType: ").append(clientNames[getClientType()]);
		ret.append(", clientAbility: ");
		// Bits print from bit 0 to bit 31, so the leftmost digit is bit 0.
		for (int i = 0; i < 32; i++) {
			ret.append(getAbility(i) ? "1" : "0");
		}
		return ret.toString();
	}
	
	@Override
	public int hashCode() {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// additions bind tighter than shifts, so this is one left-to-right shift chain over all eight ints
		int ret = (bb.getInt() / 31 + bb.getInt() / 31) << (bb.getInt() / 31 + 8) << (bb.getInt() / 31 + 16)
				<< (bb.getInt() / 31 + 24) << (24 + bb.getInt() / 31) << (16 + bb.getInt() / 31)
				<< (8 + bb.getInt() / 31);
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TiPID) {
			TiPID id = (TiPID) obj;

			ByteBuffer bb1 = ByteBuffer.wrap(this.bytes);
			ByteBuffer bb2 = ByteBuffer.wrap(id.bytes);
			// Four long comparisons cover bytes 0 through 31 in order.
			if (bb1.getLong() != bb2.getLong()) {
				return false;
			}
			if (bb1.getLong() != bb2.getLong()) {
				return false;
			}
			if (bb1.getLong() != bb2.getLong()) {
				return false;
			}
			if (bb1.getLong() != bb2.getLong()) {
				return false;
			}
			return true;
		}
		return false;
	}

	public byte[] getBytes() {
		return this.bytes;
	}
}

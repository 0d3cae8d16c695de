/*
 * Stand-in for the maker's framework (not the game's code): a record's fields as a byte stream.
 * A read past the end throws EOFException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class RecordData {
	private ByteArrayOutputStream bytes;

	private DataOutputStream out;

	private DataInputStream in;

	private RecordData() {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	public RecordData(byte[] data) {
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	public static RecordData create() {
		return new RecordData();
	}

	public byte[] toByteArray() {
		return bytes.toByteArray();
	}

	public void writeByte(int value) {
		try {
			out.writeByte(value);
		} catch (IOException e) {
		}
	}

	public void writeBoolean(boolean value) {
		try {
			out.writeBoolean(value);
		} catch (IOException e) {
		}
	}

	public void writeInt(int value) {
		try {
			out.writeInt(value);
		} catch (IOException e) {
		}
	}

	public byte readByte() throws EOFException {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new EOFException();
		}
	}

	public boolean readBoolean() throws EOFException {
		try {
			return in.readBoolean();
		} catch (IOException e) {
			throw new EOFException();
		}
	}

	public int readInt() throws EOFException {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new EOFException();
		}
	}
}

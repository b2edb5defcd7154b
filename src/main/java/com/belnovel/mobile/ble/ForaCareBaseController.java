/*
 * Shared protocol pieces for a peripheral that exchanges fixed eight-byte frames: the states of a
 * request/listen reading sequence, request templates, a checksum, and packing and unpacking of a
 * date and time into bit fields. setWriteClockData and setCheckSum write into the array they are
 * given and return that same array. The checksum covers every other byte, so it must be applied
 * after any other byte is set. Replies carrying a date and time are decoded with
 * createClockCalendar, which reverses the packing done by setWriteClockData.
 */
package com.belnovel.mobile.ble;

import com.belnovel.common.ByteUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

class ForaCareBaseController {

    /**
     * Most SEND states have a matching LISTEN state, and each constant's text repeats its own
     * name.
     */
    enum BelnovelBluetoothForaCareReadingControllerStates {

        LISTEN_FOR_READING_NOTIFICATION_RECEIVED("LISTEN_FOR_READING_NOTIFICATION_RECEIVED"),
        LISTEN_FOR_READING("LISTEN_FOR_READING"),

        SEND_CUSTOM_INDICATION_COMMAND("SEND_CUSTOM_INDICATION_COMMAND"),

        SEND_WRITE_CLOCK_TIME_REQUEST("SEND_WRITE_CLOCK_TIME_REQUEST"),

        SEND_READ_CLOCK_TIME_REQUEST("SEND_READ_CLOCK_TIME_REQUEST"),
        LISTEN_FOR_CLOCK_TIME("LISTEN_FOR_CLOCK_TIME"),

        SEND_SERIAL_NUMBER0_REQUEST("SEND_SERIAL_NUMBER0_REQUEST"),
        LISTEN_FOR_SERIAL_NUMBER0("LISTEN_FOR_SERIAL_NUMBER0"),

        SEND_SERIAL_NUMBER1_REQUEST("SEND_SERIAL_NUMBER1_REQUEST"),
        LISTEN_FOR_SERIAL_NUMBER1("LISTEN_FOR_SERIAL_NUMBER1"),

        SEND_NUMBER_OF_MEASUREMENTS_REQUEST("SEND_NUMBER_OF_MEASUREMENTS_REQUEST"),
        LISTEN_FOR_NUMBER_OF_MEASUREMENTS("LISTEN_FOR_NUMBER_OF_MEASUREMENTS"),

        SEND_READ_MEASUREMENT_DATE_TIME("SEND_READ_MEASUREMENT_DATE_TIME"),
        LISTEN_FOR_MEASUREMENT_DATE_TIME("LISTEN_FOR_MEASUREMENT_DATE_TIME"),

        SEND_READ_MEASUREMENT_RESULT("SEND_READ_MEASUREMENT_RESULT"),
        LISTEN_FOR_MEASUREMENT_RESULT("LISTEN_FOR_MEASUREMENT_RESULT"),

        SEND_SHUTOFF_PERIPHERAL_REQUEST("SEND_SHUTOFF_PERIPHERAL_REQUEST"),
        LISTEN_FOR_SHUTOFF_PERIPHERAL_REQUEST("LISTEN_FOR_SHUTOFF_PERIPHERAL_REQUEST"),

        DONE("DONE");

        String text;

        BelnovelBluetoothForaCareReadingControllerStates(String txt) {
            text = txt;
        }

        public String getText() { return this.text;}
    }
    /**
     * Eight-byte request frames whose index 7 is filled by setCheckSum; these are static arrays,
     * so passing one directly to setWriteClockData or setCheckSum alters it for every later use.
     */
    static final byte[] WRITE_CLOCK_TIME = new byte[] {0x51, 0x33, 0x00, 0x00, 0x00, 0x00, (byte)0xA3, 0x00};
    static final byte[] SHUTOFF_PERIPHERAL = new byte[] {0x51, 0x50, 0x00, 0x00, 0x00, 0x00, (byte)0xA3, 0x44};
    static final byte[] READ_MEASUREMENT_DATE_TIME = new byte[] {0x51, 0x25, 0x00, 0x00, 0x00, 0x00, (byte)0xA3, 0x00};
    static final byte[] READ_MEASUREMENT_GLUCOSE = new byte[] {0x51, 0x26, 0x00, 0x00, 0x00, 0x00, (byte)0xA3, 0x00};
    static final byte[] READ_NUMBER_OF_MEASUREMENTS = new byte[] {0x51, 0x2B, 0x00, 0x00, 0x00, 0x00, (byte)0xA3, 0x1F};
    static final byte[] READ_SERIAL_NUMBER0 = new byte[] {0x51, 0x28, 0x00, 0x00, 0x00, 0x00, (byte)0xA3, 0x1C};
    static final byte[] READ_SERIAL_NUMBER1 = new byte[] {0x51, 0x27, 0x00, 0x00, 0x00, 0x00, (byte)0xA3, 0x1B};

    static byte[] setWriteClockData(byte[] message) {
        Calendar now = new GregorianCalendar();

        // Byte 2 packs the month's low three bits into bits 7 to 5 and the day into bits 4 to 0;
        // for 25 December, month 12 is 0b1100, its low bits give 4, so (4 << 5) + 25 = 153 = 0x99.
        message[2] = (byte) ((((now.get(Calendar.MONTH) + 1) & 0x07) << 5) + (byte) (now.get(Calendar.DATE) & 0x1F));
        // Byte 3 holds the years since 2000 shifted left one bit, with the month's bit 3 in bit 0;
        // for December 2024 that is (24 << 1) + 1 = 49 = 0x31.
        message[3] = (byte) (((byte) (now.get(Calendar.YEAR) - 2000) << 1) + (byte) (((now.get(Calendar.MONTH) + 1) & 0x08) >> 3));
        message[4] = (byte) now.get(Calendar.MINUTE);
        // HOUR runs 0–11 and PM (AM_PM == PM) adds 12, giving a 0–23 hour.
        message[5] = (byte) (now.get(Calendar.HOUR) + (now.get(Calendar.AM_PM) == Calendar.PM ? 12 : 0));

        return message;
    }

    /**
     * Zeroes the last byte, sums all bytes as unsigned values and stores the low eight bits at
     * index 7 of an eight-byte frame; for example, 0x51 + 0x50 + 0xA3 = 324, stored as 0x44;
     * frames shorter than two bytes come back unchanged.
     */
    static byte[] setCheckSum(byte[] message) {
        int sum = 0;
        if (message.length < 2) {
            return message;
        }
        message[message.length - 1] = 0;
        for (byte aMessage : message) {
            sum += aMessage & 0xFF;
        }
        message[7] = (byte) sum;
        return message;
    }

    /**
     * Any message that is not exactly eight bytes yields a cleared calendar with no fields set.
     */
    static Calendar createClockCalendar(byte[] message) {
        Calendar sendDate = new GregorianCalendar();
        sendDate.clear();

        if (message.length == 8) {
            // The peripheral reports the year as an offset from 2000
            int year = (ByteUtil.byteToInt(message[3]) >> 1) + 2000;
            // Byte 3's bit 0 becomes month bit 3 and byte 2's top three bits the rest, minus 1 for
            // Calendar's zero-based months; bytes 0x99 and 0x31 give 8 + 4 - 1 = 11, which is
            // December.
            int month = ((ByteUtil.byteToInt(message[3]) & 0x01) << 3) + (ByteUtil.byteToInt(message[2]) >> 5) - 1;
            int day = ByteUtil.byteToInt(message[2]) & 0x1F;
            // The hour keeps five bits (0 to 31) and the minutes six bits (0 to 63), and the
            // seconds are set to 0.
            int hour = ByteUtil.byteToInt(message[5]) & 0x1F;
            int minutes = ByteUtil.byteToInt(message[4]) & 0x3F;

            sendDate.set(year, month, day, hour, minutes, 0);
        }
        return sendDate;
    }
}

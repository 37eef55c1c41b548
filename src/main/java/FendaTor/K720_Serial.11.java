/*
 * Turns an integer status from a card dispensing and card reading device into readable message
 * text, in one of two languages picked by a flag. A single static method holds two parallel switch
 * tables, one Chinese and one English, and shares no state between calls. Negative codes cover
 * parameter, serial-port and reply-framing failures. Small positive codes cover command, power and
 * sensor faults. Higher hex codes cover card movement, chip-card, RF-card and card-box conditions.
 * The Chinese table has no default case, while the English table ends in a catch-all, so an
 * unknown code gives different results in the two languages.
 */
package FendaTor;

// Maps a numeric device error code to its message text, in Chinese or English depending on a language flag.
public class K720_Serial {

    /**
     * Returns the message for Error_Code in the language LanguageFlag selects: exactly 0 selects
     * the Chinese table, and every other value, such as 1, 2 or -1, selects English. For example,
     * ErrorCode(0xa0, 1) matches case 0xa0 (160) in the second switch and returns "card box
     * empty", while ErrorCode(0xa0, 0) returns the Chinese empty-card-box text. The code is
     * compared as an int, so a status byte held in a Java byte must be masked with 0xff first.
     * Otherwise 0xa0 arrives as -96 and matches no listed case.
     */
    public static String ErrorCode(int Error_Code ,int LanguageFlag) {
        // Starts as the empty string, and stays so whenever the Chinese switch finds no case,
        // because that switch has no default. Every assignment is a string literal, so the result
        // is never null.
        String msg = "";

        // Only the value 0 chooses Chinese. The else branch takes every other flag value, so an
        // unexpected flag yields English text rather than an error.
        if (LanguageFlag == 0) {
            // Codes missing from this table, such as 9, 0x0f or 0xa8, leave msg at its empty start
            // value.
            switch (Error_Code) {
                // -999 and -998 are listed but assign the empty string, so they return the same
                // text as an unmatched code. They have no English entry and reach the catch-all
                // there.
                case -999:
                    msg = "";
                    break;
                case -998:
                    msg = "";
                    break;
                // -200 is a bad-argument report. The -101 to -122 range covers the serial port:
                // open, parameter setting, read, read length, close, and single-byte and
                // multi-byte writes, then STX and ACK checks on the reply frame and lack of
                // permission on the port.
                case -200:
                    msg = "参数错误";
                    break;
                case -122:
                    msg = "无权限操作串口";
                    break;
                case -121:
                    msg = "STX验证错误";
                    break;
                case -120:
                    msg = "ACK验证错误";
                    break;
                case -107:
                    msg = "串口写入多个字节错误";
                    break;
                case -106:
                    msg = "串口写入单个字节错误";
                    break;
                case -105:
                    msg = "串口关闭错误";
                    break;
                case -104:
                    msg = "串口读取数据长度错误";
                    break;
                case -103:
                    msg = "串口读取数据错误";
                    break;
                case -102:
                    msg = "串口参数设置错误";
                    break;
                case -101:
                    msg = "串口打开错误";
                    break;
                // -3, a card-entry timeout, exists only in this table. In English it falls to the
                // default text.
                case -3:
                    msg = "进卡超时";
                    break;
                case -1:
                    msg = "一般错误";
                    break;
                // Codes 0 to 8 describe the outcome of a command sent to the device: undefined
                // command, bad parameter or data, cannot execute, execution failed, then supply
                // voltage above 13 V or below 10 V, missing main power, and a sensor fault.
                case 0:
                    msg = "未定义的命令";
                    break;
                case 1:
                    msg = "命令参数错误";
                    break;
                case 2:
                    msg = "命令数据错误";
                    break;
                case 3:
                    msg = "命令不能执行";
                    break;
                case 4:
                    msg = "命令执行失败";
                    break;
                case 5:
                    msg = "电源错误，过高>13v";
                    break;
                case 6:
                    msg = "电源错误，过低<10v";
                    break;
                case 7:
                    msg = "主电源过低或不存在";
                    break;
                case 8:
                    msg = "传感器异常";
                    break;
                // 0x0a to 0x0e cover card movement inside the unit: jam, gate opening failure,
                // over-long or short card, and a timeout on rear card entry.
                case 0x0a:
                    msg = "卡片堵塞";
                    break;
                case 0x0b:
                    msg = "打开闸门失败";
                    break;
                case 0x0c:
                    msg = "卡片异常，有长卡";
                    break;
                case 0x0d:
                    msg = "卡片异常，有短卡";
                    break;
                case 0x0e:
                    msg = "后进卡超时";
                    break;
                // 0x21-0x24 are CPU-card failures and 0x30-0x33 are SAM-card failures. Each group
                // is split into reset, a T=0 command, a T=1 capacity request and a T=1 command.
                case 0x21:
                    msg = "CPU卡复位失败";
                    break;
                case 0x22:
                    msg = "T=0的CPU卡片命令执行失败";
                    break;
                case 0x23:
                    msg = "T=1的CPU卡片容量请求失败";
                    break;
                case 0x24:
                    msg = "T=1的CPU卡片命令执行失败";
                    break;
                case 0x30:
                    msg = "SAM卡片复位失败";
                    break;
                case 0x31:
                    msg = "T=0的SAM卡命令执行失败";
                    break;
                case 0x32:
                    msg = "T=1的SAM卡容量请求失败";
                    break;
                case 0x33:
                    msg = "T=1的SAM卡命令执行失败";
                    break;
                // 0x40-0x4a are contactless RF card operations: no card in the RF position, card
                // search, serial-number read, key check, select, read, write, increment and
                // decrement. 0x47 and 0x48 are not defined and return the empty text.
                case 0x40:
                    msg = "射频卡位置无卡,射频卡的操作命令不能执行";
                    break;
                case 0x41:
                    msg = "寻卡失败";
                    break;
                case 0x42:
                    msg = "读序列号失败";
                    break;
                case 0x43:
                    msg = "验证密码错误";
                    break;
                case 0x44:
                    msg = "选择卡片错误";
                    break;
                case 0x45:
                    msg = "读数据失败";
                    break;
                case 0x46:
                    msg = "写数据失败";
                    break;
                case 0x49:
                    msg = "增值失败";
                    break;
                case 0x4a:
                    msg = "减值失败";
                    break;
                // 0x50-0x73 are contact memory-card errors, grouped by chip family and starting
                // with no card in the IC position. The gaps 0x54, 0x55 and 0x6c-0x6f are not
                // listed and return the empty text.
                case 0x50:
                    msg = "IC卡位置无卡片，IC卡命令不能执行";
                    break;
                case 0x51:
                    msg = "AT24系列卡读数据失败";
                    break;
                case 0x52:
                    msg = "AT24系列卡写数据失败";
                    break;
                case 0x53:
                    msg = "AT45DB041卡片复位失败";
                    break;
                case 0x56:
                    msg = "AT88S1608卡片复位失败";
                    break;
                case 0x57:
                    msg = "AT88S1608卡片密码校验错误";
                    break;
                case 0x58:
                    msg = "AT88S1608卡片读数据错误";
                    break;
                case 0x59:
                    msg = "AT88S1608卡片写数据错误";
                    break;
                case 0x5a:
                    msg = "AT88S1608卡片写熔丝错误";
                    break;
                case 0x5b:
                    msg = "AT88S1608卡片初始化认证错误";
                    break;
                case 0x5c:
                    msg = "AT88S1608卡片校验认证错误";
                    break;
                case 0x5d:
                    msg = "AT88S102卡片复位错误";
                    break;
                case 0x5e:
                    msg = "AT88S102卡片校验密码错误";
                    break;
                case 0x5f:
                    msg = "AT88S102卡片报销";
                    break;
                case 0x60:
                    msg = "AT88S102擦拭操作失败";
                    break;
                case 0x61:
                    msg = "AT88S102写操作失败";
                    break;
                case 0x62:
                    msg = "AT88S102设置密码错误";
                    break;
                case 0x63:
                    msg = "AT88S1604复位错误";
                    break;
                case 0x64:
                    msg = "AT88S1604校验密码错误";
                    break;
                case 0x65:
                    msg = "AT88S1604卡片报销";
                    break;
                case 0x66:
                    msg = "AT88S1604擦除错误";
                    break;
                case 0x67:
                    msg = "AT88S1604写错误";
                    break;
                case 0x68:
                    msg = "AT88S1604读错误";
                    break;
                case 0x69:
                    msg = "SLE4442复位错误";
                    break;
                case 0x6a:
                    msg = "SLE4442卡片报销";
                    break;
                case 0x6b:
                    msg = "SLE4442卡片密码错误";
                    break;
                case 0x70:
                    msg = "SLE4428复位失败";
                    break;
                case 0x71:
                    msg = "SLE4428卡片报销";
                    break;
                case 0x72:
                    msg = "SLE4428卡片密码校验错误";
                    break;
                case 0x73:
                    msg = "SLE4428设置密码错误";
                    break;
                // 0x80 and 0x81 report a card leaving the RF position and a card that does not
                // support CID.
                case 0x80:
                    msg = "卡片离开射频位置";
                    break;
                case 0x81:
                    msg = "卡片不支持CID";
                    break;
                // 0xa0-0xa7 describe the box-and-channel mechanism: supply box empty or full,
                // retain box full, channel occupied or empty, a move timeout, a front entry
                // timeout while returning a card to the supply box, and a forced take during
                // ejection. All of these are above 0x7f, so the byte-masking rule in the method
                // comment matters most here.
                case 0xa0:
                    msg = "发卡箱已空，不能发卡";
                    break;
                case 0xa1:
                    msg = "发卡箱已满，不能回收卡片到发卡箱";
                    break;
                case 0xa2:
                    msg = "回收箱已满，不能回收到回收箱";
                    break;
                case 0xa3:
                    msg = "通道有卡，不能做发卡动作";
                    break;
                case 0xa4:
                    msg = "通道无卡，不能做弹卡、回收等动作";
                    break;
                case 0xa5:
                    msg = "卡片移动超时，包括发卡、弹卡、回收等动作";
                    break;
                case 0xa6:
                    msg = "回收到发卡箱时，前端进卡超时";
                    break;
                case 0xa7:
                    msg = "前端弹卡过程中，有强制取卡操作";
                    break;
            }
        } else {
            // Mirrors the Chinese case list except that it omits -999, -998 and -3. Its default
            // gives every other code a fixed text, so this branch never returns an empty string.
            switch (Error_Code) {
                case -200:
                    msg = "Bad Parameter";
                    break;
                case -122:
                    msg = "Have No Right Option Serial";
                    break;
                case -121:
                    msg = "STX Check Error";
                    break;
                case -120:
                    msg = "ACK Check Error";
                    break;
                case -107:
                    msg = "Write data Error";
                    break;
                case -106:
                    msg = "Write one byte Error";
                    break;
                case -105:
                    msg = "Close Serial Error";
                    break;
                case -104:
                    msg = "Read Data length Error";
                    break;
                case -103:
                    msg = "Read Data Error";
                    break;
                case -102:
                    msg = "Set Serial Parameter Error";
                    break;
                case -101:
                    msg = "Open Serial Error";
                    break;
                case -1:
                    msg = "Parameter Error";
                    break;
                case 0:
                    msg = "Undefine Command";
                    break;
                case 1:
                    msg = "Command Parameter Error";
                    break;
                case 2:
                    msg = "Command Data Error";
                    break;
                case 3:
                    msg = "Command Do not Excute";
                    break;
                case 4:
                    msg = "Command Excute Failed";
                    break;
                case 5:
                    msg = "Undefine Command";
                    break;
                case 6:
                    msg = "Power Error, Vlotage is exceed 13V";
                    break;
                case 7:
                    msg = "Power Error, Vlotage is less than 10V";
                    break;
                case 8:
                    msg = "Sensor Error";
                    break;
                case 0x0a:
                    msg = "Card jam";
                    break;
                case 0x0b:
                    msg = "Open the valve failure";
                    break;
                case 0x0c:
                    msg = "Card Error,have long Card";
                    break;
                case 0x0d:
                    msg = "Card Error,have short Card";
                    break;
                case 0x0e:
                    msg = "Back Enter Card TimeOut";
                    break;
                case 0x21:
                    msg = "CPU Card Reset Failed";
                    break;
                case 0x22:
                    msg = "T=0 CPU Card Command Excute Failed";
                    break;
                case 0x23:
                    msg = "T=1 CPU Card request Memory Failed";
                    break;
                case 0x24:
                    msg = "T=1 CPU Card Command Excute Failed";
                    break;
                case 0x30:
                    msg = "SAM Card Reset Failed";
                    break;
                case 0x31:
                    msg = "T=0 SAM Card Command Excute Failed";
                    break;
                case 0x32:
                    msg = "T=1 SAM Card request Memory Failed";
                    break;
                case 0x33:
                    msg = "T=1 SAM Card Command Excute Failed";
                    break;
                // Same RF group as the Chinese table. The gap at 0x47-0x48 reaches the default
                // text here instead of returning empty.
                case 0x40:
                    msg = "No Card in RF Position,RF Option Command  Do not Excute";
                    break;
                case 0x41:
                    msg = "Detect Card Failed";
                    break;
                case 0x42:
                    msg = "Get Card ID Failed";
                    break;
                case 0x43:
                    msg = "Verify PassWord Failed";
                    break;
                case 0x44:
                    msg = "Choose Card Error";
                    break;
                case 0x45:
                    msg = "Read Data Failed";
                    break;
                case 0x46:
                    msg = "Write Data Failed";
                    break;
                case 0x49:
                    msg = "Increase Value Failed";
                    break;
                case 0x4a:
                    msg = "Decrease Value Failed";
                    break;
                // Contact memory-card group. Unlisted codes inside 0x50-0x73 reach the default
                // below, where the Chinese branch returns empty for them.
                case 0x50:
                    msg = "IC Card Position have no Card，IC Card Command Do not Excute";
                    break;
                case 0x51:
                    msg = "AT24 Type Card Read Data Failed";
                    break;
                case 0x52:
                    msg = "AT24 Type Card Write Data Failed";
                    break;
                case 0x53:
                    msg = "AT45DB041 Card Reset Failed";
                    break;
                case 0x56:
                    msg = "AT88S1608 Card Reset Failed";
                    break;
                case 0x57:
                    msg = "AT88S1608 Card Verify PassWord Error";
                    break;
                case 0x58:
                    msg = "AT88S1608 Card Read Data Error";
                    break;
                case 0x59:
                    msg = "AT88S1608 Card Write Data Error";
                    break;
                case 0x5a:
                    msg = "AT88S1608 Card Write Fuse Error";
                    break;
                case 0x5b:
                    msg = "AT88S1608 Card Initialization Verify Error";
                    break;
                case 0x5c:
                    msg = "AT88S1608 Card Verify Authentication Error";
                    break;
                case 0x5d:
                    msg = "AT88S102 Card Reset Error";
                    break;
                case 0x5e:
                    msg = "AT88S102 Card Verify PassWord Error";
                    break;
                case 0x5f:
                    msg = "AT88S102 Card Damage";
                    break;
                case 0x60:
                    msg = "AT88S102 Card Erase Option Failed";
                    break;
                case 0x61:
                    msg = "AT88S102 Card Write Option Failed";
                    break;
                case 0x62:
                    msg = "AT88S102 Card Set PassWord Error";
                    break;
                case 0x63:
                    msg = "AT88S1604 Card Reset Error";
                    break;
                case 0x64:
                    msg = "AT88S1604 Card Verify PassWord Error";
                    break;
                case 0x65:
                    msg = "AT88S1604 Card Damage";
                    break;
                case 0x66:
                    msg = "AT88S1604 Card Erase Option Failed";
                    break;
                case 0x67:
                    msg = "AT88S1604 Card Write Option Failed";
                    break;
                case 0x68:
                    msg = "AT88S1604 Card Read Option Failed";
                    break;
                case 0x69:
                    msg = "SLE4442 Card Reset Error";
                    break;
                case 0x6a:
                    msg = "SLE4442 Card Damage";
                    break;
                case 0x6b:
                    msg = "SLE4442 Card PassWord Error";
                    break;
                case 0x70:
                    msg = "SLE4428 Card Reset Error";
                    break;
                case 0x71:
                    msg = "SLE4428 Card Damage";
                    break;
                case 0x72:
                    msg = "SLE4428 Card Verify PassWord Error";
                    break;
                case 0x73:
                    msg = "SLE4428 Card Set PassWord Error";
                    break;
                case 0x80:
                    msg = "Card leave RF Position";
                    break;
                case 0x81:
                    msg = "No Suuport CID";
                    break;
                // Card box and channel states. Some English texts are shorter than their Chinese
                // ones: 0xa6 says only "enter card timeout", without the context of returning a
                // card to the supply box.
                case 0xa0:
                    msg = "card box empty";
                    break;
                case 0xa1:
                    msg = "card box full";
                    break;
                case 0xa2:
                    msg = "retain box full";
                    break;
                case 0xa3:
                    msg = "channel have card, do not send card";
                    break;
                case 0xa4:
                    msg = "channel have no card, do not eject or retain card";
                    break;
                case 0xa5:
                    msg = "move card timeout";
                    break;
                case 0xa6:
                    msg = "enter card timeout";
                    break;
                case 0xa7:
                    msg = "force take card while eject card";
                    break;
                // Takes every code not listed above. That includes -3, -999, -998, gaps such as 9
                // or 0x47, and the negative values an unmasked status byte produces, for example
                // -96 in place of 0xa0.
                default:
                    msg = "Undefine Error Code";
                    break;
            }
        }
        // Single exit for both branches. msg holds a table entry, the untouched empty start value
        // from the Chinese branch, or the English catch-all text.
        return msg;
    }
}

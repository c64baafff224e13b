/*
 * Service request chosen by a CommandType. prepare sends the SRV operation code and the chosen
 * operation's character as a single-byte value. In this way one class covers totals, reports,
 * tests, configuration, reader control and transaction-state operations.
 */
package ttk.commands;

import device.Pinpad;

import tlv.Tag;
import tlv.TlvItem;

public class Service extends CommandBase {
    /**
     * Each constant carries the character sent for that operation; all are ASCII letters or
     * digits, so the byte cast in prepare keeps them unchanged.
     */
    public enum CommandType {
        TTK_OPERATION_TOTALS ('2'),
        TTK_OPERATION_TEST_SERVER ('3'),
        TTK_OPERATION_TEST_HOST ('4'),
        TTK_OPERATION_FULL_REPORT ('5'),
        TTK_OPERATION_BRIEF_REPORT ('6'),
		
        TTK_OPERATION_HELP ('H'),   
	    TTK_OPERATION_FLUSH_KEYS ('F'),
	    TTK_OPERATION_REMLOAD ('R'),
	    TTK_OPERATION_READ_CONFIG ('r'),
	    TTK_OPERATION_WRITE_CONFIG ('w'),
	    TTK_OPERATION_MONIT ('M'),
	    TTK_OPERATION_SIGN('S'),
	    TTK_OPERATION_SPEC_READ('Z'),
	    TTK_OPERATION_SHOW_INPUT('I'),
	    TTK_OPERATION_MERCH_CHEQUE('V'),
    	TTK_OPERATION_SUSPEND_TRX('D'),  /**< приостановить транзакцию*/
    	TTK_OPERATION_COMMIT_TRX('E'),   /**< завершить транзакцию по состоянию сделанному ранее*/
    	TTK_OPERATION_ROLLBACK_TRX('A'), /**< завешить ранее приостановленную транзакцию с отменой ее действия*/
    	TTK_OPERATION_STATUS_REQ('B'),   /**< запрос состояния текущей транзакции*/
    	TTK_OPERATION_CALL_MENU('C'),   /**< подключить функции ядра (в рекурсивном режиме) с гарантией их завершения*/
	    
	    TTK_OPERATION_OPEN_READER ('o'),  /**< открыть считыватель*/
	    TTK_OPERATION_TEST_READER ('t'),  /**< тестирование считывателя*/
	    TTK_OPERATION_CLOSE_READER('e');  /**< закрыть считыватель*/
	       
    	private final char operTypeChar;
    	
    	CommandType(char type){operTypeChar = type;}
    	
        public char getOperTypeChar(){ return operTypeChar; } 
    }

    /**
     * Set once at construction; it decides which character prepare sends.
     */
    private CommandType operType;

    public Service(Pinpad pinpad, CommandType operType) {
        super(pinpad);
        this.operType = operType;
    }

    @Override
    protected void prepare() {
        try {
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_MID"), "SRV"));
            // The character becomes a one-byte value, so TTK_OPERATION_TOTALS sends the byte for
            // '2'.
            context.add(new TlvItem(Tag.findTag("TAG_TTK_OPER_TYPE"), new byte[]{(byte)operType.getOperTypeChar()}));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

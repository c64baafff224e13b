package tlv;

import java.util.Objects;

/**
 * Тэги ТЛВ ТТК
 */
public enum Tag {
    TAG_TTK_CLIENT_MID(0x0001,              TagDataType.StringCp1251),              //Номер клиента
    TAG_TTK_CLIENT_ECR(0x0002,              TagDataType.StringCp1251),              //Номер кассы
    TAG_TTK_CLIENT_ERN(0x0003,              TagDataType.StringCp1251),              //Номер подразделения клиента
    TAG_TTK_CLIENT_AMT(0x0004,              TagDataType.StringCp1251),              //Сумма
    TAG_TTK_TRX_MODE(0x0008,                TagDataType.StringCp1251),              //Режим проведения операции (для использования в Режиме pilot)
    TAG_TTK_TRACK2(0x0017,                  TagDataType.StringCp1251),              //Содержимое 2 дорожки магнитной карты
    TAG_TTK_CLIENT_RRN(0x0018,              TagDataType.StringCp1251),              //Номер в покрытии (RRN) банковской транзакции
    TAG_TTK_OPER_TYPE(0x001A,               TagDataType.StringCp1251),              //0 – Авторизация – подача запроса на обработку транзакции
    TAG_TTK_DEPARTMENT_INDEX(0x5F02,        TagDataType.RawData),                   //Индекс подразделения
    TAG_TTK_LLT_ID(0x5F03,                  TagDataType.StringCp1251),              //Номер операции POS-терминала
    TAG_TTK_UPOS_MESSAGE(0x5F05,            TagDataType.StringCp866),               //Строка, содержащая специальное сообщение для операциониста
    TAG_TTK_CARD_EXPDATE(0x5F06,            TagDataType.StringCp1251),              //Срок действия карты
    TAG_TTK_PILOT_OPER_TYPE(0x5F07,         TagDataType.StringCp1251),              //0 – Оплата
    TAG_TTK_CARD_TYPE(0x5F0D,               TagDataType.RawData),                   //Указывает почему не была обработана транзакция по чипу на pos-терминале
    TAG_TTK_REQUEST_ID(0x5F0A,              TagDataType.LittleEndianDWORD),         //Счетчик запросов на обработку транзакции отправленных Pilot платежной системе
    TAG_TTK_TRX_FLAGS(0x5F0C,               TagDataType.BigEndianDWORD),            //Битовая маска детальных параметров обработки транзакции
    TAG_TTK_SERVER_AMT_C(0x5F33,            TagDataType.StringCp1251),              //Авторизационная сумма (строковое значение в единицах учета)
    TAG_TTK_ENCDATA(0x5F39,                 TagDataType.RawData),                   //Зашифрованные данные чтения карты (используется как транспортный тэг)
    TAG_TTK_CURRENCY(0x001B,                TagDataType.StringCp1251),              //Код валюты
    TAG_TTK_BUFFER_SIZE(0x003E,             TagDataType.StringCp1251),              //Размер буфера для приема данных ответа на команду
    TAG_TTK_COMMAND(0x0040,                 TagDataType.StringCp1251),              //Номер команды
    TAG_TTK_DATA(0x0041,                    TagDataType.StringCp1251),              //Входные данные команды
    TAG_TTK_SERVER_MID(0x0081,              TagDataType.StringCp1251),              //Номер мерчанта (кода клиента) в Сбербанке
    TAG_TTK_SERVER_ECR(0x0082,              TagDataType.StringCp1251),              //Номер эквайера
    TAG_TTK_SERVER_ERN(0x0083,              TagDataType.StringCp1251),              //Номер точки эквайринга (ERN)
    TAG_TTK_SERVER_AMT(0x0084,              TagDataType.StringCp1251),              //Авторизационная сумма
    TAG_TTK_PAN(0x0089,                     TagDataType.StringCp1251),              //Номер карты
    TAG_TTK_SERVER_TSN(0x008B,              TagDataType.StringCp1251),              //Номер транзакции, присвоенный эквайером при ее авторизации в системе SberBank
    TAG_TTK_SERVER_AUT_CODE(0x008C,         TagDataType.StringCp1251),              //Номер авторизации (код завершения от Банка)
    TAG_TTK_SERVER_DATE(0x008D,             TagDataType.StringCp1251),              //Дата транзакции
    TAG_TTK_SERVER_TIME(0x008E,             TagDataType.StringCp1251),              //Время транзакции
    TAG_TTK_ISSUER_NAME(0x008F,             TagDataType.StringCp1251),              //Наименование эмитента
    TAG_TTK_MERCHANT_ID(0x0090,             TagDataType.StringCp1251),              //Номер кода мерчанта при регистрации его в платежной системе эквайера
    TAG_TTK_SERVER_RRN(0x0098,              TagDataType.StringCp1251),              //Номер в покрытии (RRN) банковской транзакции
    TAG_TTK_TERMINAL_ID(0x009D,             TagDataType.StringCp1251),              //Номер оборудования (DID) оборудования, на котором была проведена транзакция
    TAG_TTK_RESPONSE_CODE(0x009B,           TagDataType.StringCp1251),              //Код завершения команды
    TAG_TTK_CHEQUE_IN_ASCII(0x009C,         TagDataType.StringCp866),               //Кассовый чек в ASCII-коде
    TAG_TTK_CHEQUE_IN_PDS(0x009E,           TagDataType.StringCp1251),              //Кассовый чек в PDS-коде
    TAG_TTK_ERROR_TEXT(0x00A0,              TagDataType.StringCp1251),              //Сообщение об ошибке
    TAG_TTK_APPROVE(0x00A1,                 TagDataType.StringCp1251),              //Уровень подтверждения масштаба транзакции (1 – параметры транзакции; 2, 3 – ШК для дополнительного кода авторизации)
    TAG_TTK_HASH(0x00A3,                    TagDataType.StringCp1251),              //Хеш-сумма транзакции
    TAG_TTK_IS_OWN(0x00A4,                  TagDataType.StringCp1251),              //признак собственной карты (1 – собственная карта)
    TAG_TTK_ERROR_CODE(0x00A5,              TagDataType.StringCp1251),              //код завершения
    TAG_TTK_STATE_CODE(0x1f00,              TagDataType.StringCp1251),              //код последнего выполненного действия по запросу на обработку транзакции
    TAG_TTK_STATE_DATA(0x1f01,              TagDataType.StringCp1251),              //данные, полученные в ходе последнего выполненного действия по запросу на обработку транзакции

    TAG_TTK_SERVER_STATE(0x1F70,            TagDataType.StringCp1251),              //Код состояния сервера
    TAG_TTK_SERVER_MSG(0x1F71,              TagDataType.StringCp1251),              //Текст сообщения
    TAG_TTK_TIMEOUT(0x1F7C,                 TagDataType.StringCp1251),              //Таймаут ожидания дополнительной транзакции

    TAG_TTK_EXTRA_DATA(0x0019,              TagDataType.Complex),                   //Для заполнения с устройства в результате проведения операций

    TAG_CASHOUT(0xDF50,                     TagDataType.LittleEndianDWORD),         //Сумма к выдаче (CASHOUT).

    TAG_CUR_ID(0x5F2A,                      TagDataType.LittleEndianDWORD),         //Код валюты

    TAGM_IMEI(0xD1,                         TagDataType.StringCp1251),              //Imei мобильного устройства

    TAGM_ICCID(0xD2,                        TagDataType.StringCp1251),              //Идентификатор сетевых настроек

    TAGM_TCPDEVICE(0xD3,                        TagDataType.RawData),

    ;

    private final int tag;
    private final TagDataType type;

    Tag(int tag, TagDataType type){
        this.tag = tag;
        this.type = type;
    }

    public int getTag() {
        return tag;
    }

    public TagDataType getDataType() {
        return type;
    }

    public String getName() {
        return this.name();
    }

    public static Tag findTag(int tag) throws Exception {
        for (Tag t: Tag.values()){
            if (t.tag == tag)
                return t;
        }
        throw new Exception("Unknown tag: " + String.format("%X", tag));
    }

    public static Tag findTag(String tagName) throws Exception {
        for (Tag t: Tag.values()){
            if (Objects.equals(t.name(), tagName))
                return t;
        }
        throw new Exception("Unknown tag: " + tagName);
    }

}

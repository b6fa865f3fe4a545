/*
 * Holds the user-interface texts for three languages in one flat array and returns them for the
 * current language. Each message takes three consecutive entries in languageNames order, so the
 * entry for a message is its number times the language count, plus the language index.
 * setLanguageIndex chooses the language for every later getText call. Callers refer to messages
 * only by number, so inserting or removing an entry shifts every message after it and breaks those
 * numbers.
 */
package prinoRio;

public final class Strings {
   // Texts grouped per message, one entry for each language in languageNames order
   private static final String[] TEXTS = { "Ok", "Ok", "Ok", "Back", "Zpět", "назад", "Exit", "Ukončit", "Завершить", "Call from", "Hovor z čísla", "Звонок с номера", "Call to", "Hovor na číslo", "Звонок на номер", "Main menu", "Hlavní menu", "Главное меню", "Odorik call", "Volat odorik", "Одорик звонок", "Calling", "Zpětné volání", "Соединение 2-х номеров", "Enter Odorik.cz PIN", "Zadejte Odorik.cz PIN", "Введите Odorik.cz ПИН-код", "Select", "Vybrat", "Выбрать", "Setup language", "Nastavení jazyka", "Настройки языка", "Setup", "Nastavení volání", "Настройки звонков", "Connecting", "Připojuji se", "Идет соединение", "Please wait...", "Prosím, čekejte...", "Пожайлуста подождите", "Server response", "Odpověď serveru", "Ответ от сервера", "Help", "Nápověda", "Помощь", "Swap numbers", "Prohodit čísla", "Поменять номера", "Your number", "Vaše číslo", "Ваш номер", "Error", "Chyba", "Ошибка", "You have entered wrong Odorik.cz PIN.\nPIN must be 10 or 13 characters long", "Zadali jste špatný Odorik.cz PIN\nPIN musí být 10 nebo 13 číslic dlouhý", "Вы ввели неаправильный Odorik.cz ПИН-код", "You must enter number to call from", "Musíte zadat číslo, z kterého chcete volat", "Введите номер с которого хотите позвонить", "You must enter called number", "Musíte zadat volané číslo, na které chcete volat", "Введите номер на который хотите позвонить", "Clear number", "Smazat číslo", "Удалить номер", "Cannot connect to server", "Nelze se připojit k serveru", "Соединение с сервером невозможно", "Cannot access internet connection", "Nelze vytvořit připojení k internetu", "Невозможно осуществить соединение с интернетом", "Error during connection", "Chyba během připojení", "Ошибка при соединении", "Enter number to call from, number to call to and your personal Odorik.cz PIN", "Zadejte volající a volané číslo a Váš osobní Odorik.cz PIN.", "Введите номер абонента и номер с которого хотите позвонить и Ваш ПИН-код Odorik.cz", "Calls", "Hovory", "Звонки", "Hangup", "Zavěsit", "Закончить звонок", "Send SMS", "Poslat SMS", "Послать СМС", "Send", "Odeslat", "Послать", "Phone number", "Příjemce", "Номер абонента", "Please enter number phone number", "Zadejte číslo příjemce", "Введите номер абонента", "Message", "Text zprávy", "Текст сообщения", "No sms", "Nezadali jste text zprávy", "Введите текст сообщение", "Set PIN", "Nastavit PIN", "Настроить ПИН-код", "Connection setup", "Nastavení připojení", "Настройки соединения", "HTTP\nSocket", "HTTP - metoda, která funguje na všech telefonech, ale přenáší se více dat\nSocket - úspornější na přenos dat, ale funguje jen na novějších telefonech\nPokud to Váš telefon podporuje, použijte Socket", "HTTP\nSocket", "Test", "Test", "Тест", "Selected", "Vybraný", "Выбранный" };

   /**
    * The language shared by every getText call; it starts at 0, which is English.
    */
   private static int languageIndex = 0;
   private static final String[] languageNames = { "English", "Česky", "русский язык" };

   public static int getLanguageCount() {
      return languageNames.length;
   }

   public static String getLanguageName(int index) {
      // An index at or past the count returns an empty name instead of throwing.
      return index < languageNames.length ? languageNames[index] : "";
   }

   public static int getLanguageIndex() {
      return languageIndex;
   }

   public static void setLanguageIndex(int index) {
      // A value that is too large falls back to English, index 0, instead of being rejected or
      // left unchanged.
      if(index < languageNames.length) {
         languageIndex = index;
      } else {
         languageIndex = 0;
      }

   }

   public static String getText(int index) {
      // For example, message 2 with Czech selected reads entry 2 * 3 + 1 = 7, which is "Ukončit";
      // a message number past the last group returns "??" instead of throwing.
      if(index < TEXTS.length / languageNames.length) {
         return TEXTS[index * languageNames.length + languageIndex];
      } else {
         return "??";
      }
   }
}

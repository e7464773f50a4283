package ru.priveza.dao.api;

import java.util.List;
import java.util.Properties;

import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.AuthResponse;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.Coordinates;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.model.UserInfo;
import ru.priveza.utils.billing.Purchase;

/**
 * Интерфейс определяет методы для работы с серверным API.
 * <p/>
 * Все операции в данном интерфейсе являются блокирующими.
 */
public interface ApiMgr {

    /**
     * Запросить код подтверждения
     *
     * @param msisdn номер телефона пользователя (основной идентификатор пользователя)
     * @return тело ответа сервера
     */
    public AuthResponse sendCode(String msisdn) throws ApiException;

    /**
     * Отправить код подтверждения на сервер
     * @param msisdn номер телефона пользователя (основной идентификатор пользователя)
     * @param code код подтверждения
     * @return тело ответа сервера
     */
    public AuthResponse verify(String msisdn, String code) throws ApiException;

    /**
     * Отправить уведомление о результате
     * @param action действие
     */
    public void onResult(String action);

    /**
     * Получить параметры приложения с сервера
     * @return набор пар название-значение
     */
    public Properties getAppProperties() throws ApiException;

    /**
     * Получить информацию о текущем пользователе
     *
     * @return информация о пользователе
     */
    public UserInfo getCurrentUser() throws ApiException;

    /**
     * Обновить информацию текущего пользователя
     *
     * @param name  имя
     * @param photoBase64 картинка в виде base64
     * @return информация о пользователе
     */
    public UserInfo updateCurrentUser(String name, String photoBase64) throws ApiException;


    /**
     * Получить информацию о контакте (другом пользователе)
     *
     * @param id идентификатор контакта (другого пользователя)
     * @return информация о контакте
     */
    public ContactInfo getContact(int id) throws ApiException;

    /**
     * Получить информацию о контакте (другом пользователе)
     *
     * @param id          идентификатор контакта (другого пользователя)
     * @param setViewed   изменять ли признак "просмотрен" контакта
     * @param withHistory загружать ли историю контакта
     * @return информация о контакте
     */
    public ContactInfo getContact(int id, boolean setViewed, Boolean withHistory) throws ApiException;

    /**
     * Получить список контактов текущего пользователя
     * @return список контактов
     */
    public List<ContactInfo> getContacts() throws ApiException;


    /**
     * Сохранить синхронизированные с телефоном контакты на сервере.
     * @param phoneContacts синхронизируемые контакты, если null, то будут только получены с сервера
     * @return список контактов
     */
    public List<ContactInfo> getContactsAndSync(List<ContactInfo> phoneContacts) throws ApiException;

    /**
     * Добавить новый контакт
     *
     * @param msisdn телефон
     * @param name   имя
     * @return информация о новом контакте
     */
    public ContactInfo addContact(String msisdn, String name) throws ApiException;

    /**
     * Изменить имя контакта
     *
     * @param id идентификатор контакта
     * @param name имя контакта
     */
    public void renameContact(int id, String name) throws ApiException;

    /**
     * Удалить контакт
     *
     * @param id идентификатор контакта
     */
    public void deleteContact(int id) throws ApiException;

    /**
     * Оправить свое местоположение
     *
     * @param contactId идентификатор контакта
     */
    public List<HistoryItem> postMessage(int contactId, Position position) throws ApiException;

    /**
     * Получить историю взаимодействий с указанным контактом
     *
     * @param contactId идентификатор контакта
     * @return список элементов истории
     */
    public List<HistoryItem> getHistory(int contactId) throws ApiException;

    /**
     * Получить историю взаимодействий с указанным контактом
     *
     * @param limit    размер страницы
     * @param offset   смещение
     * @param contactId идентификатор контакта
     * @return список элементов истории
     */
    public List<HistoryItem> getHistory(int contactId, int limit, int offset) throws ApiException;

    /**
     * Получить список непросмотренных контакты текущего пользователя
     * @return список контактов
     */
    public List<ContactInfo> getUnviewedContacts() throws ApiException;

    /**
     * Отправить свое местоположение (с комментарием, фото и live)
     *
     * @param contactId идентификатор контакта
     * @return история после отправки
     */
    public List<HistoryItem> checkin(int contactId, Position position) throws ApiException;

    /**
     * Отправить свое местоположение, отмеченное типом (например, автоматическая отправка)
     */
    public List<HistoryItem> checkin(int contactId, Position position, String type) throws ApiException;

    /**
     * Запросить местоположение контакта
     *
     * @return история после запроса
     */
    public List<HistoryItem> request(int contactId) throws ApiException;

    /**
     * Отправить контакту запрос, местоположение или сообщение (например, "ok") без ответа
     */
    public void push(int contactId, Position position, String message) throws ApiException;

    /**
     * Удалить элемент истории
     */
    public void deleteMessage(int contactId, int itemId) throws ApiException;

    /**
     * Остановить live-трансляцию для контакта
     */
    public void cancelLive(int contactId) throws ApiException;

    /**
     * Сбросить данные на сервере
     *
     * @param what что сбросить: outcoming, incoming, contacts, places, profile
     */
    public void reset(String... what) throws ApiException;

    /**
     * Получить свои места
     */
    public List<Place> getMyPlaces() throws ApiException;

    /**
     * Сохранить свое место
     */
    public void putPlace(String name, double latitude, double longitude) throws ApiException;

    /**
     * Удалить свое место
     */
    public void deletePlace(int id) throws ApiException;

    /**
     * Найти места рядом
     *
     * @param query строка поиска, может быть null
     * @param more  следующая порция результатов
     */
    public List<Place> getNearPlaces(Coordinates location, String query, boolean more) throws ApiException;

    /**
     * Включить или выключить оповещение о звонках
     *
     * @return информация о пользователе
     */
    public UserInfo setCallNotify(boolean enabled) throws ApiException;

    /**
     * Заказать тестовый звонок
     */
    public void testCall() throws ApiException;

    /**
     * Начать покупку
     *
     * @return developer payload для магазина
     */
    public String createPurchase(String sku, String value) throws ApiException;

    /**
     * Подтвердить покупку на сервере
     *
     * @return true, если сервер принял покупку
     */
    public boolean confirmPurchase(Purchase purchase) throws ApiException;
}

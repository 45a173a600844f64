-- Lists a room's occupants among the room's disco#items (jid room@service/nick, name nick), which the rooms tab
-- shows as the room's visitors before one joins (prosody itself answers with no items).
local st = require "util.stanza";
local jid_resource = require "util.jid".resource;
local room_mt = module:depends("muc").room_mt;

function room_mt:get_disco_items(stanza)
	local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
	for occupant_jid in self:each_occupant() do
		reply:tag("item", { jid = occupant_jid, name = jid_resource(occupant_jid) }):up();
	end
	return reply;
end

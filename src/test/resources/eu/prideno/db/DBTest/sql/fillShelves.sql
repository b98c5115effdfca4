insert into Room (Name) values ('hall');
insert into Shelf (Name, Room) select ?=0, RoomId from Room;
